package uy.ixtera.multimedios.services;

/**
 * A request body could not be built from the given parameters.
 */
public class IllegalEntityException extends Exception {
    public IllegalEntityException(String message) {
        super(message);
    }
}
