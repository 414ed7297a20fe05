/*
 * Carries a numeric status and an error message string from a response.
 */
package uy.ixtera.multimedios.kotlin.model

data class PaymentConfirmationResponse(
    val status: Int,
    val errors: String
)
