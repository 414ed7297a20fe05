/*
 * Persisted vehicle plate entry holding the plate value, a label, a padron, tipoVehiculo and a
 * selected flag. getDefault returns the flagged plate, or promotes and saves the first stored one
 * when none is flagged, initializing Rush first if needed. find scans all stored plates and
 * matches ignoring whitespace and case.
 */
package uy.ixtera.multimedios.model;

import android.content.Context;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.exceptions.RushCoreNotInitializedException;

import java.io.Serializable;
import java.util.List;

import uy.ixtera.multimedios.utils.Utils;

public class Matricula extends RushObject implements Serializable {

    /**
     * Private and written only through setValue, unlike the public fields below.
     */
    private String val;
    public String padron;

    public String tipoVehiculo;

    public String lbl;

    public boolean selected;

    public Matricula() {
    }

    /**
     * Goes through setValue, the same path as setVal.
     */
    public Matricula(String val, String lbl, boolean selected) {
        setValue(val);
        this.lbl = lbl;
        this.selected = selected;
    }

    public String getPadron() {
        return padron;
    }

    public void setPadron(String padron) {
        this.padron = padron;
    }

    public String getLbl() {
        return lbl;
    }

    public void setLbl(String lbl) {
        this.lbl = lbl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private void setValue(String val) {
        normalize(val);
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        setValue(val);
    }

    public String getTipoVehiculo() {
        return tipoVehiculo;
    }

    public void setTipoVehiculo(String tipoVehiculo) {
        this.tipoVehiculo = tipoVehiculo;
    }

    /**
     * Computes the plate without white spaces; the result is not returned
     *
     * @param val plate string
     */
    public static void normalize(String val) {
        val = val.replaceAll("\\s", "");
    }

    /**
     * Get the default Matricula value
     *
     * @return the default matricula
     */
    public static Matricula getDefault(Context ctx) {
        List<Matricula> matriculaList = null;
        // On RushCoreNotInitializedException, initializes Rush with ctx and retries the load once.
        try{
            matriculaList = new RushSearch().find(Matricula.class);
        } catch (RushCoreNotInitializedException re){
            Utils.rushInit(ctx);
            matriculaList = new RushSearch().find(Matricula.class);
        }
        // When several rows are flagged, the first in search order wins.
        for (Matricula matricula : matriculaList) {
            if (matricula.selected) {
                return matricula;
            }
        }
        // With nothing flagged, the first stored plate is marked selected and saved, so the next
        // call returns it from the loop above; an empty store gives null.
        if (matriculaList.size() > 0) {
            matriculaList.get(0).setSelected(true);
            matriculaList.get(0).save();
            return matriculaList.get(0);
        } else {
            return null;
        }
    }

    /**
     * Find the matricula by value, ignoring white spaces and case
     *
     * @param matricula matricula to be find
     * @return Matricula if exists
     */
    public static Matricula find(String matricula) {
        // Loads every stored plate and compares in memory rather than querying, since the match
        // needs whitespace-stripped values on both sides.
        List<Matricula> matriculaList = new RushSearch().find(Matricula.class);
        normalize(matricula);
        for (Matricula mat : matriculaList) {
            // Whitespace is stripped from both sides and case is ignored, so "ab 123" matches a
            // stored "AB123"; matricula must be non-null.
            if (matricula.replaceAll("\\s+", "").equalsIgnoreCase(mat.getVal().replaceAll("\\s+", ""))) {
                return mat;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Matricula{" +
                "val='" + val + '\'' +
                ", lbl='" + lbl + '\'' +
                '}' + " " + super.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Matricula matricula = (Matricula) o;

        // Compares val and lbl null-safely; padron, tipoVehiculo and selected do not affect
        // equality.
        return !(this.val != null ? !this.val.equals(matricula.val) : matricula.val != null)
                && !(this.lbl != null ? !this.lbl.equals(matricula.lbl) : matricula.lbl != null);
    }
}
