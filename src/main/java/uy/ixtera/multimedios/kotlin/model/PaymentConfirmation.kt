package uy.ixtera.multimedios.kotlin.model

import com.google.gson.annotations.SerializedName

/**
 * @description Data structure for Internet payment confirmation.
 */
data class PaymentConfirmation(
        val transactionId: String,
        @SerializedName("idTransMercadoPago")
        val mercadoPagoTransId: String,
        val amount: String,
        @SerializedName("datePayment")
        val paymentDate: String
)
