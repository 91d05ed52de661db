/*
 * Holds a device location together with an optional submitted location and makes the pair
 * Parcelable, so CREATOR can rebuild it from a Parcel.
 */
package pl.dalvorix.reactmap.follower

import android.location.Location
import android.os.Parcel
import android.os.Parcelable

data class LastLocation(
    val location: Location,
    @JvmField val submittedLocation: Location?,
) : Parcelable {
    /**
     * Reads in the same order writeToParcel writes, location first. The !! throws a
     * NullPointerException if the first value read back is null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readParcelable(LastLocation::class.java.classLoader)!!,
        parcel.readParcelable(LastLocation::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(location, flags)
        parcel.writeParcelable(submittedLocation, flags)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LastLocation> = object : Parcelable.Creator<LastLocation> {
            override fun createFromParcel(parcel: Parcel) = LastLocation(parcel)

            override fun newArray(size: Int) = arrayOfNulls<LastLocation>(size)
        }
    }
}
