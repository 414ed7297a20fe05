/*
 * Gson fills minutos from the answer; it stays 0 when the key is absent.
 */
package uy.ixtera.multimedios.services.actions;

public class GetMinutosBolsaResult extends BaseResult {
    public int minutos;
}
