/*
 * Persisted city-and-zone record with a selected flag, billing blocks and a zone id used for
 * ordering. Static helpers run RushSearch queries over the stored City rows: setCitySelected
 * clears each selected row before flagging one match, and getDefault returns the first selected
 * row it scans, so together they set and read the default city. getCityZone initializes the store
 * on demand and retries its query. updateListBillingBlocks deletes the old blocks from the store
 * and swaps in a new list, leaving the save of the city to the caller.
 */
package uy.ixtera.multimedios.model;

import android.content.Context;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.annotations.RushList;
import co.uk.rushorm.core.exceptions.RushCoreNotInitializedException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uy.ixtera.multimedios.utils.Utils;

public class City extends RushObject implements Serializable, Comparable<City> {

    private String city;
    private String country;
    private boolean selected;
    private int idZona;
    private String nombreZona;
    private boolean habilitado;
    private Date horaInicio;
    private Date horaFin;

    /**
     * The annotation tells Rush the element type of the list, so the entries are handled as Block
     * objects.
     */
    @RushList(classType = Block.class)
    private List<Block> billingblockList;

    public City() {
    }

    /**
     * Sets the zone name but leaves idZona at 0, habilitado false and the block list null.
     */
    public City(String country, String city, String zone, boolean selected) {
        this.country = country;
        this.city = city;
        this.nombreZona = zone;
        this.selected = selected;
    }

    public City(String country, String city, boolean selected, int idZona, String nombreZona, boolean habilitado, List<Block> billingblockList) {
        this.country = country;
        this.city = city;
        this.selected = selected;
        this.idZona = idZona;
        this.nombreZona = nombreZona;
        this.habilitado = habilitado;
        this.billingblockList = billingblockList;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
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

    public Date getHoraInicio() {
        return horaInicio;
    }

    public void setHoraInicio(Date horaInicio) {
        this.horaInicio = horaInicio;
    }

    public Date getHoraFin() {
        return horaFin;
    }

    public void setHoraFin(Date horaFin) {
        this.horaFin = horaFin;
    }

    /**
     * Set the desired city as selected and the others como no selected
     *
     * @param cityStr the Name of the city
     */
    public static void setCitySelected(String cityStr, String zonaStr) {
        // Query keys are the field names; every currently selected row is cleared and saved first,
        // so that afterwards at most one city is flagged.
        List<City> cities = new RushSearch().whereEqual("selected", true).find(City.class);
        for (City city : cities) {
            city.setSelected(false);
            city.save();
        }
        cities = new RushSearch().whereEqual("city", cityStr).and().whereEqual("nombreZona", zonaStr).find(City.class);
        // With no match for the city-zone pair, no city remains selected; with several matches,
        // only the first one returned is flagged.
        if (!cities.isEmpty()) {
            cities.get(0).setSelected(true);
            cities.get(0).save();
        }

    }



    /**
     * Get the City object with the given city and zone names
     *
     * @return City object, or null if none matches
     */
    public static City getCityZone(String city, String zona, Context ctx) {

        List<City> cities = null;
        // On RushCoreNotInitializedException, initializes Rush with ctx and retries once; a second
        // failure propagates to the caller.
        try{
            cities = new RushSearch().whereEqual("city", city).and().whereEqual("nombreZona", zona).find(City.class);
        } catch (RushCoreNotInitializedException re){
            Utils.rushInit(ctx);
            cities = new RushSearch().whereEqual("city", city).and().whereEqual("nombreZona", zona).find(City.class);
        }

        if (!cities.isEmpty()) {
            return cities.get(0);
        }

        return null;
    }

    /**
     * Matches by city name only, so when several zones share that name it returns whichever the
     * search lists first, or null.
     */
    public static City getCity(String city) {

        List<City> cities = new RushSearch().whereEqual("city", city).find(City.class);

        if (!cities.isEmpty()) {
            return cities.get(0);
        }

        return null;
    }

    /**
     * Get the Default city
     *
     * @return the city se who is selected
     */
    public static City getDefault() {
        // Loads all cities and filters in memory; returns the first selected one found, or null
        // when none is flagged.
        List<City> cities = new RushSearch().find(City.class);

        for (City city : cities) {
            if (city.selected) {
                return city;
            }
        }
        return null;
    }


    @Override
    public String toString() {
        return "city{" +
                "country='" + country + '\'' +
                ", city='" + city + '\'' +
                ", selected='" + selected + '\'' +
                ", idZona='" + idZona + '\'' +
                ", nombreZona='" + nombreZona + '\'' +
                ", habilitado='" + habilitado + '\'' +
                ", billingblockList='" + billingblockList + '\'' +
                '}' + " " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // country and nombreZona compare null-safely (two nulls match), while city must be
        // non-null and equal.
        if (o == null || getClass() != o.getClass()) return false;

        City city = (City) o;

        // a city without name is never equal to another instance
        return !(this.country != null ? !this.country.equals(city.country) : city.country != null)
                && this.city != null && this.city.equals(city.city)
                && !(this.nombreZona != null ? !this.nombreZona.equals(city.nombreZona) : city.nombreZona != null);
    }


    /**
     * Get nombre completo
     */
    public String getNombreCompleto() {
        String nombreCompleto;
        // Requires nombreZona to be non-null. Example: city Salto with zone Salto gives Salto;
        // with zone Centro it gives Salto - Centro.
        if (this.nombreZona.equals(this.city)) {
            nombreCompleto = this.city;
        } else {
            nombreCompleto = this.city + " - " + this.nombreZona;
        }
        return nombreCompleto;
    }

    public void updateListBillingBlocks(List<Block> blocks) {
        // Each old block is deleted from the store before the list is replaced, so the replaced
        // blocks do not stay stored on their own.
        if (billingblockList != null && !billingblockList.isEmpty()) {
            for (Block block : billingblockList) {
                block.delete();
            }
        }
        // A fresh ArrayList copies the given blocks, so later changes to the caller's list do not
        // affect this city; null or empty input leaves the list empty. The city itself is not
        // saved here.
        billingblockList = new ArrayList<>();
        if (blocks != null && !blocks.isEmpty()) {
            billingblockList.addAll(blocks);
        }
    }

    /**
     * Orders by idZona ascending. Equal ids return 0.
     */
    @Override
    public int compareTo(City another) {
        // Example: ids 3 then 7 give -1, and 7 then 3 give 1.
        if (this.getIdZona() < another.getIdZona()) {
            return -1;
        } else {
            return this.getIdZona() == another.getIdZona() ? 0 : 1;
        }
    }
}
