/*
 * Represents a parking space as a map cluster item, read from JSON whose keys latitud, longitud
 * and estado fill the string fields. Coordinates stay strings and are parsed into a LatLng on
 * first use, and the parking state is kept as its string form. equals and hashCode rest on id
 * alone.
 */
package uy.ixtera.multimedios.model;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.SerializedName;
import com.google.maps.android.clustering.ClusterItem;

import java.io.Serializable;

public class Plaza implements ClusterItem, Serializable {


    private static final long serialVersionUID = -4461503238248193798L;
    /**
     * transient keeps it out of Java serialization and Gson, so it is rebuilt from lat and lng
     * after either.
     */
    private transient LatLng latLng;
    @SerializedName("latitud")
    private String lat;
    @SerializedName("longitud")
    private String lng;
    @SerializedName("estado")
    private String estado;
    public String id;

    public String label;

    public Plaza(){}
    public Plaza(double lat, double lng, ParkingState stateP, String label) {
        this.lat= String.valueOf(lat);
        this.lng= String.valueOf(lng);
        this.label = label;
        setParkingState(stateP);
    }

    public LatLng getLatLng() {
        // Parsed once and cached; a null or non-numeric lat or lng makes Double.valueOf throw.
        if (latLng == null) {
            latLng = new LatLng(Double.valueOf(lat),
                    Double.valueOf(lng));
        }
        return latLng;
    }

    @Override
    public LatLng getPosition() {

        return getLatLng();
    }


    public ParkingState getParkingState() {

        // Works only while estado holds a string that ParkingState.valueOf accepts, whether
        // written by setParkingState or read from JSON.
        return ParkingState.valueOf(estado);
    }

    public void setParkingState(ParkingState parkingState) {

        this.estado = parkingState.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Plaza plaza = (Plaza) o;

        // Two plazas without an id are equal, and both hash to 0.
        return !(id != null ? !id.equals(plaza.id) : plaza.id != null);

    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "Plaza{" +
                "id='" + id + '\'' +
                ", label='" + label + '\'' +
                ", estado='" + estado + '\'' +
                '}';
    }
}
