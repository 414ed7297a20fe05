package uy.ixtera.multimedios.services.actions;

/**
 * mensaje is the debt text shown as is.
 */
public class SuciveConsultarPatenteResult extends BaseResult {
    public String mensaje;
}
