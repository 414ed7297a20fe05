package uy.ixtera.multimedios.services.actions;

/**
 * precio is what SessionStore.setPrice keeps.
 */
public class GetPriceResult extends BaseResult {
    public float precio;
}
