package uy.ixtera.multimedios.kotlin.model

/**
 * @description Data structure for the Internet services' response
 *              to a ticket state inquiry.
 */
data class AirTicketStatusResponse(
        val status: Int,
        val errors: String,
        val ticketState: String
)
