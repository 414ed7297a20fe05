package uy.ixtera.multimedios.model;

/**
 * One opening day of a private car park (PrivateParking.diasHabilitado).
 */
public class DiasParking {

    /** Spanish weekday: "Domingo", "Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado". */
    private String nombre;
    /** Opening and closing time, "HH:mm". */
    private String inicio;
    private String fin;

    public String getNombre() {
        return nombre;
    }

    public String getInicio() {
        return inicio;
    }

    public String getFin() {
        return fin;
    }
}
