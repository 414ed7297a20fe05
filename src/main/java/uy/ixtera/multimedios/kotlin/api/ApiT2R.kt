package uy.ixtera.multimedios.kotlin.api

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query
import uy.ixtera.multimedios.kotlin.model.AirTicketStatusResponse

/**
 * @description Interface and definitions for the
 *              Internet API, at the getTicketstate method.
 */
interface ApiT2R {
    /**
     * The path resolves against the Retrofit base URL, and "getTicketstate" and "idTicket" must
     * match the server's spelling exactly, including case.
     */
    @GET("getTicketstate")
    fun getTicketStatus(@Query("idTicket") ticketId: String): Call<AirTicketStatusResponse>
}
