/*
 * Payment payload for Gson, where each @SerializedName sets the JSON key, so movil,
 * idTransMercadoPago, sistemaOp, tokenPush and monto appear on the wire instead of the Kotlin
 * property names.
 */
package uy.ixtera.multimedios.kotlin.model

import com.google.gson.annotations.SerializedName

data class TaxiPayment(
    @SerializedName("appTransactionId")
    val appTransactionId: String,
    @SerializedName("deviceId")
    val deviceId: String,
    @SerializedName("email")
    val email: String,
    @SerializedName("movil")
    val taxiId: String,
    @SerializedName("idTransMercadoPago")
    val paymentId: String,
    @SerializedName("sistemaOp")
    val os: String,
    @SerializedName("tokenPush")
    val token: String,
    @SerializedName("monto")
    val amount: Int
)
