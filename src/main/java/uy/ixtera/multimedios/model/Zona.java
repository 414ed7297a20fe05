/*
 * Describes a billing zone with its name, enabled flag, billing blocks and opening hours, read
 * from JSON and persisted with Rush. One zone at a time is meant to carry the selected flag:
 * setZonaSelected moves it by name, and getDefault reads it back.
 */
package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Zona extends RushObject implements Serializable {

    @Expose
    @SerializedName("zona")
    private int idZona;
    @Expose
    @SerializedName("nombreZona")
    private String nombreZona;
    @Expose
    @SerializedName("habilitado")
    private boolean habilitado;
    @Expose
    @SerializedName("billingblockList")
    private List<Block> billingblockList;

    /**
     * setZonaSelected queries this field by its column name "selected", so renaming it breaks that
     * query.
     */
    public boolean selected;

    @Expose
    @SerializedName("horaInicio")
    private String horaInicio;
    @Expose
    @SerializedName("horaFin")
    private String horaFin;
    private boolean ventaHabilitada;

    public Zona() {}

    public Zona(int idZona, String nombreZona, boolean habilitado, List<Block> billingblockList) {
        this.idZona = idZona;
        this.nombreZona = nombreZona;
        this.habilitado = habilitado;
        this.billingblockList = billingblockList;
    }

    public int getIdZona() {
        return idZona;
    }

    public void setIdZona(int idZona) {
        this.idZona = idZona;
    }

    public String getNombreZona() {
        return nombreZona;
    }

    public void setNombreZona(String nombreZona) {
        this.nombreZona = nombreZona;
    }

    public boolean isHabilitado() {
        return habilitado;
    }

    public void setHabilitado(boolean habilitado) {
        this.habilitado = habilitado;
    }

    public List<Block> getBillingblockList() {
        return billingblockList;
    }

    public void setBillingblockList(List<Block> billingblockList) {
        this.billingblockList = billingblockList;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(String horaInicio) {
        this.horaInicio = horaInicio;
    }

    public String getHoraFin() {
        return horaFin;
    }

    public void setHoraFin(String horaFin) {
        this.horaFin = horaFin;
    }

    public boolean isVentaHabilitada() {
        return ventaHabilitada;
    }

    public void setVentaHabilitada(boolean ventaHabilitada) {
        this.ventaHabilitada = ventaHabilitada;
    }

    /**
     * First clears and saves every zone that has selected set, then selects and saves the first
     * zone whose name equals nombreZona; when no zone has that name, none is left selected.
     */
    public static void setZonaSelected(String nombreZona) {
        for (Zona zona : new RushSearch().whereEqual("selected", true)
                .find(Zona.class)) {
            zona.setSelected(false);
            zona.save();
        }
        List<Zona> zonaList = new RushSearch().whereEqual("nombreZona", nombreZona).find(Zona.class);
        if (!zonaList.isEmpty()) {
            // Only the first match is selected, even when several zones share the name.
            zonaList.get(0).setSelected(true);
            zonaList.get(0).save();
        }
    }

    /**
     * Returns the first selected zone in query order, or null; after setZonaSelected at most one
     * zone is selected.
     */
    public static Zona getDefault() {

        for (Zona zona : new RushSearch().find(Zona.class)) {
            if (zona.selected) {
                return zona;
            }
        }
        return null;

    }
}
