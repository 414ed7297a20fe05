package uy.ixtera.multimedios.kotlin.model

import com.google.gson.annotations.SerializedName

/**
 * @description Data structure for the parking stay status request.
 */
data class IParkingStatus(
        @SerializedName("deviceId")
        val deviceID: String,
        val email: String,
        @SerializedName("operatingSystem")
        val os: String,
        val tokenPush: String,
        val ticketCode: String,
        @SerializedName("dateLeave")
        val date: String
)
