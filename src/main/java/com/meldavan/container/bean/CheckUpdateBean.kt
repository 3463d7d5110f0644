/*
 * Holds the version-check answer and makes it Parcelable so it can travel in a Bundle or Intent.
 * The answer covers the version number, force flag, download addresses, backup and H5 domain
 * lists, and chat addresses. The Parcel constructor reads the fields in exactly the order
 * writeToParcel writes them. Reordering one side without the other would shift every later field.
 */
package com.meldavan.container.bean

import android.os.Parcel
import android.os.Parcelable

data class CheckUpdateBean(
    val version_num: Int = 0,
    val version: String? = null,
    val content: String? = null,
    val is_force: Int = 0,
    val download: String? = null,
    val download_url: String? = null,
    val backup_api: List<String>? = null,
    val h5_api: List<String>? = null,
    val chatUrl: String? = null,
    val chatImgUrl: String? = null,
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readInt(), parcel.readString(), parcel.readString(), parcel.readInt(), parcel.readString(),
        parcel.readString(), parcel.createStringArrayList(), parcel.createStringArrayList(), parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(version_num)
        parcel.writeString(version)
        parcel.writeString(content)
        parcel.writeInt(is_force)
        parcel.writeString(download)
        parcel.writeString(download_url)
        // writeStringList writes a null list as a marker that createStringArrayList reads back as
        // null, so absent lists survive the round trip.
        parcel.writeStringList(backup_api)
        parcel.writeStringList(h5_api)
        parcel.writeString(chatUrl)
        parcel.writeString(chatImgUrl)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<CheckUpdateBean> {
        override fun createFromParcel(parcel: Parcel) = CheckUpdateBean(parcel)

        override fun newArray(size: Int) = arrayOfNulls<CheckUpdateBean>(size)
    }
}
