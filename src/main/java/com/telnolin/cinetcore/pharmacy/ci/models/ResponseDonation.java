/*
 * Envelope for a donation reply. The list is declared as ArrayList rather than List, so Gson
 * builds that concrete type for the donations array of Donation entries.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

@Keep
public class ResponseDonation {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("donations")
    public final ArrayList<Donation> donations;

    public ResponseDonation(int response, String error, ArrayList<Donation> donations) {
        this.response = response;
        this.error = error;
        this.donations = donations;
    }
}
