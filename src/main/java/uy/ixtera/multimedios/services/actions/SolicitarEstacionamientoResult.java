package uy.ixtera.multimedios.services.actions;

/**
 * The purchase was taken (status 0); its outcome comes from CheckTicketAction.
 */
public class SolicitarEstacionamientoResult extends BaseResult {
}
