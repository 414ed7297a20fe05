/*
 * Persisted country name with a selected flag; setCountrySelected clears every selected row and
 * flags the requested one, and getDefault scans all rows for the first flagged country.
 */
package uy.ixtera.multimedios.model;

import co.uk.rushorm.core.RushObject;
import co.uk.rushorm.core.RushSearch;

import java.io.Serializable;
import java.util.List;

public class Country extends RushObject implements Serializable {

    private String country;
    private boolean selected;


    public Country() {
    }

    public Country(String country, boolean selected) {
        this.country = country;
        this.selected = selected;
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

    /**
     * Set the desired country as seted and the others como no seteados
     * @param coutryStr the Name of the country
     */
    public static void setCountrySelected(String coutryStr) {
        // Each previously selected country is cleared and saved before the new selection, so an
        // unknown name leaves none selected.
        List<Country> countries = new RushSearch().whereEqual("selected", true).find(Country.class);
        for (Country country : countries) {
            country.setSelected(false);
            country.save();
        }
        countries = new RushSearch().whereEqual("country", coutryStr).find(Country.class);
        if (!countries.isEmpty()) {
            for (int i = 0; i < countries.size(); i++) {
                // Repeats the query's filter with a case-sensitive equals; every matching row, not
                // only the first, is flagged and saved, so duplicate names all end up selected.
                if (countries.get(i).getCountry().equals(coutryStr)) {
                    countries.get(i).setSelected(true);
                    countries.get(i).save();
                }
            }
        }
    }

    /**
     * Get the Default country
     * @return the country se who is seted
     */
    public static Country getDefault() {
        // Loads every country and filters in memory, returning null when no row is flagged.
        List<Country> countries = new RushSearch().find(Country.class);

        for (Country country: countries) {
            if (country.selected) {
                return country;
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return "city{" +
                "country='" + country + '\'' +
                ", selected='" + selected + '\'' +
                '}' + " " + super.toString();
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Country city = (Country) o;

        // Only country is compared, null-safely, so two instances with equal names are equal
        // whatever their selected flags.
        return !(this.country != null ? !this.country.equals(city.country) : city.country != null)
                && !(this.country != null ? !this.country.equals(city.country) : city.country != null);

    }
}
