package uy.ixtera.multimedios.model;

/**
 * Represent the state of a parking on the list of states of parkings.
 */

public enum ParkingState {

    /**
     * The constants carry no data; each state is just a name and an ordinal.
     */
    FREE, BUSY, INVALID
}
