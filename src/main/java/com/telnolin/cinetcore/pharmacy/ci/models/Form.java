/*
 * Immutable form record filled from JSON by Gson, carrying an id, a name, an integer tariff, a day
 * count and a period label. num_days and period_name keep the snake_case spelling of their JSON
 * keys.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Form  {
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;
    @SerializedName("tariff")
    public final int tariff;
    @SerializedName("num_days")
    public final int num_days;
    @SerializedName("period_name")
    public final String period_name;

    public Form(int id, String name, int tariff, int num_days, String period_name) {
        this.id = id;
        this.name = name;
        this.tariff = tariff;
        this.num_days = num_days;
        this.period_name = period_name;
    }

}
