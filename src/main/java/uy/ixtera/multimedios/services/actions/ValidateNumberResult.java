package uy.ixtera.multimedios.services.actions;

/**
 * The PIN was sent; the envelope is all the answer holds.
 */
public class ValidateNumberResult extends BaseResult {
}
