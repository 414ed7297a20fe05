/*
 * Empty public class in this package, declaring no fields, constructors or methods.
 */
package uy.ixtera.multimedios.kotlin.model;

public class ExternalHelper {
}
