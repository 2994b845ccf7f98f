/*
 * Immutable donation entry that Gson fills from JSON and that implements Parcelable so Android can
 * pass it between components. writeToParcel and the Parcel constructor must handle the five fields
 * in the same order: id, organization, logo, image, description. If the orders differ, values end
 * up in the wrong fields.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep

public class Donation implements Parcelable {
    /**
     * Android calls this to rebuild a Donation from a Parcel, and to allocate a typed array when
     * it unparcels a list of donations.
     */
    public static final Creator<Donation> CREATOR = new Creator<Donation>() {
        @Override public final Donation createFromParcel(Parcel in) {
            return new Donation(in);
        }

        @Override public final Donation[] newArray(int size) {
            return new Donation[size];
        }
    };
    @SerializedName("id")
    public final int id;
    @SerializedName("organization")
    public final String organization;
    @SerializedName("logo")
    public final String logo;
    @SerializedName("image")
    public final String image;
    @SerializedName("description")
    public final String description;

    public Donation(int id, String organization, String logo, String image, String description) {
        this.id = id;
        this.organization = organization;
        this.logo = logo;
        this.image = image;
        this.description = description;
    }

    /**
     * This write order is the read contract for the Parcel constructor below. A new field must be
     * added at the same position in both places.
     */
    @Override public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.id);
        parcel.writeString(this.organization);
        parcel.writeString(this.logo);
        parcel.writeString(this.image);
        parcel.writeString(this.description);
    }

    /**
     * Zero means no file descriptors are written into the parcel.
     */
    @Override public int describeContents() {
        return 0;
    }

    public Donation(Parcel parcel) {
        this.id = parcel.readInt();
        this.organization = parcel.readString();
        this.logo = parcel.readString();
        this.image = parcel.readString();
        this.description = parcel.readString();
    }
}
