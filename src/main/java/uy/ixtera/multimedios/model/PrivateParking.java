package uy.ixtera.multimedios.model;

import java.util.List;

/**
 * One private car park of the getParkingsPrivados reply, read with Gson: the JSON keys are the
 * field names.
 */
public class PrivateParking {

    /** Decimal degrees as text, e.g. "-34.9055". */
    private String latitude;
    private String longitude;
    private String nombre;
    private String direccion;
    /** "ABIERTO" or "CERRADO". */
    private String estado;
    /** Billing block in minutes; absent when the car park has none. */
    private Integer billingBlock;
    private int lugaresDisponibles;
    private boolean smart;
    private String urlFoto;
    private List<PreciosParking> precios;
    private List<DiasParking> diasHabilitado;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getEstado() {
        return estado;
    }

    public Integer getBillingBlock() {
        return billingBlock;
    }

    public int getLugaresDisponibles() {
        return lugaresDisponibles;
    }

    public boolean getSmart() {
        return smart;
    }

    public String getUrlFoto() {
        return urlFoto;
    }

    public List<PreciosParking> getPrecios() {
        return precios;
    }

    public List<DiasParking> getDiasHabilitado() {
        return diasHabilitado;
    }
}
