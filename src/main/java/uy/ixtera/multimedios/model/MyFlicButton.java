/*
 * Plain data holder, not extending RushObject, for a button id and name plus three gesture
 * settings: click, doble click and sostenido. Each gesture has an Activo flag, a Matricula string
 * and a Mins count. Every field is a reference type, so any of them may be null, and unboxing a
 * null Boolean or Integer throws NullPointerException.
 */
package uy.ixtera.multimedios.model;

public class MyFlicButton {
    private String button_id;
    private String name;
    /**
     * Click settings; each following group of three fields follows the same pattern for its
     * gesture.
     */
    private Boolean clickActivo;
    private String clickMatricula;
    private Integer clickMins;
    /**
     * Doble click settings, with the same shape as the click group.
     */
    private Boolean dobleClickActivo;
    private String dobleClickMatricula;
    private Integer dobleClickMins;
    /**
     * Sostenido click settings, with the same shape as the click group.
     */
    private Boolean sostenidoClickActivo;
    private String sostenidoClickMatricula;
    private Integer sostenidoClickMins;

    public MyFlicButton() {
    }

    /**
     * Arguments come as id, name, then three (Activo, Matricula, Mins) triples in the order click,
     * doble click, sostenido; because the types repeat, a swapped triple still compiles.
     */
    public MyFlicButton(String button_id, String name, Boolean clickActivo, String clickMatricula, Integer clickMins, Boolean dobleClickActivo, String dobleClickMatricula, Integer dobleClickMins, Boolean sostenidoClickActivo, String sostenidoClickMatricula, Integer sostenidoClickMins) {
        this.button_id = button_id;
        this.name = name;
        this.clickActivo = clickActivo;
        this.clickMatricula = clickMatricula;
        this.clickMins = clickMins;
        this.dobleClickActivo = dobleClickActivo;
        this.dobleClickMatricula = dobleClickMatricula;
        this.dobleClickMins = dobleClickMins;
        this.sostenidoClickActivo = sostenidoClickActivo;
        this.sostenidoClickMatricula = sostenidoClickMatricula;
        this.sostenidoClickMins = sostenidoClickMins;
    }

    public String getButton_id() {
        return button_id;
    }

    public void setButton_id(String button_id) {
        this.button_id = button_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the boxed value, which is null when never set; a null here is neither true nor
     * false.
     */
    public Boolean getClickActivo() {
        return clickActivo;
    }

    public void setClickActivo(Boolean clickActivo) {
        this.clickActivo = clickActivo;
    }

    public String getClickMatricula() {
        return clickMatricula;
    }

    public void setClickMatricula(String clickMatricula) {
        this.clickMatricula = clickMatricula;
    }

    /**
     * Null when never set; unboxing it to int then throws NullPointerException.
     */
    public Integer getClickMins() {
        return clickMins;
    }

    public void setClickMins(Integer clickMins) {
        this.clickMins = clickMins;
    }

    public Boolean getDobleClickActivo() {
        return dobleClickActivo;
    }

    public void setDobleClickActivo(Boolean dobleClickActivo) {
        this.dobleClickActivo = dobleClickActivo;
    }

    public String getDobleClickMatricula() {
        return dobleClickMatricula;
    }

    public void setDobleClickMatricula(String dobleClickMatricula) {
        this.dobleClickMatricula = dobleClickMatricula;
    }

    public Integer getDobleClickMins() {
        return dobleClickMins;
    }

    public void setDobleClickMins(Integer dobleClickMins) {
        this.dobleClickMins = dobleClickMins;
    }

    public Boolean getSostenidoClickActivo() {
        return sostenidoClickActivo;
    }

    public void setSostenidoClickActivo(Boolean sostenidoClickActivo) {
        this.sostenidoClickActivo = sostenidoClickActivo;
    }

    public String getSostenidoClickMatricula() {
        return sostenidoClickMatricula;
    }

    public void setSostenidoClickMatricula(String sostenidoClickMatricula) {
        this.sostenidoClickMatricula = sostenidoClickMatricula;
    }

    public Integer getSostenidoClickMins() {
        return sostenidoClickMins;
    }

    public void setSostenidoClickMins(Integer sostenidoClickMins) {
        this.sostenidoClickMins = sostenidoClickMins;
    }
}
