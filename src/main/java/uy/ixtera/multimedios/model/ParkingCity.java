/*
 * Gson-mapped department entry: the keys pais, departamento and zonas fill country, departamento
 * and the Zona list, and getCodeCountry maps the country name to a two-letter code.
 */
package uy.ixtera.multimedios.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ParkingCity {

    /**
     * Expose only matters when Gson is built to exclude fields that lack it.
     */
    @SerializedName("pais")
    @Expose
    private String country;

    @SerializedName("departamento")
    @Expose
    private String departamento;

    @SerializedName("zonas")
    @Expose
    private List<Zona> zonas;


    public String getDepartamento() {
        return departamento;
    }

    public void setDepartamento(String departamento) {
        this.departamento = departamento;
    }

    public List<Zona> getZonas() {
        return zonas;
    }

    public void setZonas(List<Zona> zonas) {
        this.zonas = zonas;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String pais) {
        this.country = pais;
    }

    public String getCodeCountry() {
        // Switching on a null country throws NullPointerException. Example: BRASIL gives BR, while
        // lowercase uruguay or any other name gives an empty string.
        switch (country) {
            case "ARGENTINA":
                return "AR";
            case "BRASIL":
                return "BR";
            case "URUGUAY":
                return "UY";
            default:
                return "";

        }
    }

    @Override
    public String toString() {
        // country is left out of this string.
        return "ParkingCity{" +
                "departamento=" + departamento +
                ", zonas=" + zonas +
                '}';
    }

}
