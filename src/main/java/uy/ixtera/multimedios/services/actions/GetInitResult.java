/*
 * Start message text from the server, read by Gson into mensaje.
 */
package uy.ixtera.multimedios.services.actions;

public class GetInitResult extends BaseResult {
    public String mensaje;
}
