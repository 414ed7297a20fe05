/*
 * Holds a response's status, error text and a Long transaction identifier.
 */
package uy.ixtera.multimedios.kotlin.model

data class TaxiPaymentResponse(
    val status: Int,
    val errors: String,
    val transactionId: Long
){}
