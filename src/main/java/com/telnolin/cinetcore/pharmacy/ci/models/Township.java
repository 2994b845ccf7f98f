/*
 * Holds one township row as Gson reads it from the server's JSON, the township id, its name and
 * the id of the city it belongs to.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Township  {
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;
    @SerializedName("city_id")
    public final int city_id;

    public Township(int id, String name, int city_id) {
        this.id = id;
        this.name = name;
        this.city_id = city_id;
    }
}
