package uy.ixtera.multimedios.kotlin.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import uy.ixtera.multimedios.kotlin.model.TaxiAvailabilityResponse
import uy.ixtera.multimedios.kotlin.model.TaxiPayment
import uy.ixtera.multimedios.kotlin.model.TaxiPaymentResponse

/**
 * @description Interface for defining
 *              the HTTP method offered in this
 *              group, controlling the type of parameters
 *              and the result.
 */
interface ApiT2Taxi {
    /**
     * @description Method invocation for retrieving the
     *              service's current availability.
     * @return Call
     */
    @GET("isAvailable")
    fun isTaxiAvailable(): Call<TaxiAvailabilityResponse>

    /**
     * @description Method invocation for registering the taxi payment
     *              on the service.
     * @param taxiPayment
     * @return Call
     */
    @POST("registerPaymentCab")
    fun registerTaxiPayment(
            @Body taxiPayment: TaxiPayment): Call<TaxiPaymentResponse>
}
