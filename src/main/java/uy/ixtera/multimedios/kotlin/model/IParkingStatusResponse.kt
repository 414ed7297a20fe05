/*
 * Carries the parking stay-status response and lets it pass between Android components as a
 * Parcel. writeToParcel writes the eleven constructor fields in declaration order, and
 * CREATOR.createFromParcel reads them back in that same order, so adding, removing or reordering a
 * field means changing both.
 */
package uy.ixtera.multimedios.kotlin.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * @description Data structure for the parking stay status response.
 */
data class IParkingStatusResponse(
        val status: Int,
        val errors: String?,
        val transactionId: Long,
        val barCode: String,
        @SerializedName("alphaNumericCode")
        val alphaNumCode: String,
        @SerializedName("dateJoin")
        val date: String,
        val rate: String,
        val parking: String,
        val amount: Float,
        val active: Boolean,
        val plate: String
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(status)
        parcel.writeString(errors)
        parcel.writeLong(transactionId)
        parcel.writeString(barCode)
        parcel.writeString(alphaNumCode)
        parcel.writeString(date)
        parcel.writeString(rate)
        parcel.writeString(parking)
        parcel.writeFloat(amount)
        // Active is stored as 1 or 0 and read back as true for any non-zero int.
        parcel.writeInt(if (active) 1 else 0)
        parcel.writeString(plate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<IParkingStatusResponse> {
        override fun createFromParcel(parcel: Parcel): IParkingStatusResponse {
            // Only errors may be read back as null; the other strings are asserted non-null with
            // !!, matching their constructor types.
            return IParkingStatusResponse(
                    parcel.readInt(),
                    parcel.readString(),
                    parcel.readLong(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readFloat(),
                    parcel.readInt() != 0,
                    parcel.readString()!!)
        }

        /**
         * Returns a null-filled array of the requested size, as the Parcelable.Creator contract
         * expects.
         */
        override fun newArray(size: Int): Array<IParkingStatusResponse?> {
            return arrayOfNulls(size)
        }
    }
}
