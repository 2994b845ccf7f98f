/*
 * Immutable drug entry with an integer id, a name and an integer price. Gson maps it from JSON,
 * and it is Parcelable so it can pass between Android components.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep

public class Drug implements Parcelable {
    /**
     * Android uses this to recreate a Drug, or an array of them, from a Parcel.
     */
    public static final Creator<Drug> CREATOR = new Creator<Drug>() {
        @Override public final Drug createFromParcel(Parcel in) {
            return new Drug(in);
        }

        @Override public final Drug[] newArray(int size) {
            return new Drug[size];
        }
    };
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;
    @SerializedName("price")
    public final int price;

    public Drug(int id, String name, int price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    @Override public int describeContents() {
        return 0;
    }

    /**
     * Writes id, name, then price; the Parcel constructor reads them back in the same sequence, so
     * the two must change together.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.name);
        dest.writeInt(this.price);
    }

    public Drug(Parcel parcel) {
        this.id = parcel.readInt();
        this.name = parcel.readString();
        this.price = parcel.readInt();
    }
}
