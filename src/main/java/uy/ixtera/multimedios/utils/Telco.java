/*
 * Declares four fixed constants in this order, with no fields or methods.
 */
package uy.ixtera.multimedios.utils;

public enum Telco {
    ANTEL,
    CLARO,
    MOVISTAR,
    MERCADOPAGO
}
