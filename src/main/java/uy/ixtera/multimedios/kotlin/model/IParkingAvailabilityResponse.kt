package uy.ixtera.multimedios.kotlin.model

/**
 * @description Data structure for the Internet services' response
 *              to module's availability status inquiry.
 */
data class IParkingAvailabilityResponse(
        val status: Int,
        val errors: String,
        val available: Boolean
)
