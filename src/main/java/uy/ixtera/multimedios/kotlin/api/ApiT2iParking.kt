package uy.ixtera.multimedios.kotlin.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import uy.ixtera.multimedios.kotlin.model.IParkingAvailabilityResponse
import uy.ixtera.multimedios.kotlin.model.IParkingStatus
import uy.ixtera.multimedios.kotlin.model.IParkingStatusResponse
import uy.ixtera.multimedios.kotlin.model.PaymentConfirmation
import uy.ixtera.multimedios.kotlin.model.PaymentConfirmationResponse

/**
 * @description Interface defining the available
 *              REST methods and associated attributes.
 */
interface ApiT2iParking {
    /**
     * @description Method invocation for retrieving the
     *              service's current availability.
     * @return Call<IParkingAvailabilityResponse>
     */
    @GET("isAvailable")
    fun isIParkingAvailable(): Call<IParkingAvailabilityResponse>

    /**
     * @description Method invocation for checking the parking stay status
     * @param status
     * @return Call<IParkingStatusResponse>
     */
    @POST("checkStay")
    fun checkStatus(@Body status: IParkingStatus): Call<IParkingStatusResponse>

    /**
     * @description Method invocation for notifying the payment
     *              confirmation to the online service
     * @param paymentConfirmation
     * @return Call<PaymentConfirmationResponse>
     */
    @POST("confirmPayment")
    fun confirmPayment(
            @Body paymentConfirmation: PaymentConfirmation): Call<PaymentConfirmationResponse>
}
