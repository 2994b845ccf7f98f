/*
 * Immutable coupon record holding an integer id and a name, each bound to its JSON key through
 * Gson annotations.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Coupon {
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;

    public Coupon(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
