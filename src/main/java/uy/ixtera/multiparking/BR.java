/*
 * Holds one data-binding id constant, _all, set to zero.
 */
package uy.ixtera.multiparking;

public class BR {
  public static final int _all = 0;
}
