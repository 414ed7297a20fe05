package uy.ixtera.multimedios.model;

/**
 * One tariff line of a private car park (PrivateParking.precios), shown as text.
 */
public class PreciosParking {

    /** What the price is for, e.g. "Hora". */
    private String tipo;
    private String precio;

    public String getTipo() {
        return tipo;
    }

    public String getPrecio() {
        return precio;
    }
}
