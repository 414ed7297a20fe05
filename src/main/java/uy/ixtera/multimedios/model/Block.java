/*
 * Persistent record, stored through RushObject, pairing an integer billingBlock with a float
 * precio plus a department name, a description and tipoVehiculo; City holds a list of these and
 * BillingBlock sorts them by precio.
 */
package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;

import java.io.Serializable;

public class Block extends RushObject implements Serializable {


    private String nombreDepartamento;
    /**
     * Boxed Integer, so it stays null when built with the no-argument constructor or never set.
     */
    private Integer billingBlock;
    /**
     * Primitive float that defaults to 0 when unset; BillingBlock's sort compares this value.
     */
    private float precio;
    private String descripcion;

    private String tipoVehiculo;

    public Block() {
    }

    /**
     * Leaves nombreDepartamento, descripcion and tipoVehiculo null.
     */
    public Block(Integer billingBlock, float precio) {
        this.billingBlock = billingBlock;
        this.precio = precio;
    }

    /**
     * Parameter order differs from field order: descripcion comes before precio.
     */
    public Block(String nombreDepartamento, Integer billingBlock, String descripcion, float precio, String tipoVehiculo) {
        this.nombreDepartamento = nombreDepartamento;
        this.billingBlock = billingBlock;
        this.descripcion = descripcion;
        this.precio = precio;
        this.tipoVehiculo = tipoVehiculo;
    }

    public String getNombreDepartamento() {
        return nombreDepartamento;
    }

    public void setNombreDepartamento(String nombreDepartamento) {
        this.nombreDepartamento = nombreDepartamento;
    }

    public Integer getBillingBlock() {
        return billingBlock;
    }

    public void setBillingBlock(Integer billingBlock) {
        this.billingBlock = billingBlock;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public float getPrecio() {
        return precio;
    }

    public void setPrecio(float precio) {
        this.precio = precio;
    }

    public String getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(String tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }
}
