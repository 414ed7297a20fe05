/*
 * Checked exception that carries only a message; AsyncCallback shows that message to the user.
 */
package uy.ixtera.multimedios.services;

public class ServiceError extends Exception {
    public ServiceError(String exceptionMessage) {
        super(exceptionMessage);
    }
}
