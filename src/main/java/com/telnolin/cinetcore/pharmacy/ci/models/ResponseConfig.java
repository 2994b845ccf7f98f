/*
 * Envelope for a configuration reply, with an integer response code and error text. It also holds
 * coupons, drugs and pharma values, which this class keeps as plain strings rather than parsed
 * lists.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ResponseConfig {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("coupons")
    public final String coupons;
    @SerializedName("drugs")
    public final String drugs;
    @SerializedName("pharma")
    public final String pharma;

    public ResponseConfig(int response, String error, String coupons, String drugs, String pharma) {
        this.response = response;
        this.error = error;
        this.coupons = coupons;
        this.drugs = drugs;
        this.pharma = pharma;
    }
}
