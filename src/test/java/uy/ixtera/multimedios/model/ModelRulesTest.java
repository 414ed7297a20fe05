/*
 * Two plain JVM model rules: City compareTo returns 0 for cities that differ only in the third
 * constructor argument, and a Plaza can still be Java-serialized after getPosition() has been
 * called.
 */
package uy.ixtera.multimedios.model;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import static org.junit.Assert.assertEquals;

public class ModelRulesTest {

    @Test
    public void citiesOfOneZoneCompareEqual() {
        City a = new City("UY", "Montevideo", "Centro", false);
        City b = new City("UY", "Montevideo", "Cordón", false);
        assertEquals(0, a.compareTo(b));
    }

    @Test
    public void aPlazaShownOnTheMapCanBePassedOn() throws Exception {
        Plaza plaza = new Plaza(-34.9, -56.2, ParkingState.FREE, "1");
        // Called first so that whatever getPosition sets up is part of what is serialized.
        plaza.getPosition();
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(plaza);
    }
}
