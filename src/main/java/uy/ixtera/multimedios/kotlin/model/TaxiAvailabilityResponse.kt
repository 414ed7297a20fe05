/*
 * Holds a response's numeric status, error text and an availability flag.
 */
package uy.ixtera.multimedios.kotlin.model

data class TaxiAvailabilityResponse (
    val status: Int,
    val errors: String,
    val available: Boolean
) {
}
