package uy.ixtera.multimedios.model;

/**
 * A notification as the getNotificaciones endpoint returns it (Retrofit, Gson).
 */
public class Notification {

    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }
}
