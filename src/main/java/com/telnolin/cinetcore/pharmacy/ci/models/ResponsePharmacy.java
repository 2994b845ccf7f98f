/*
 * Envelope for a pharmacy list reply, holding the integer response code, the error text and the
 * pharmacies array that Gson decodes into Pharmacy records.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponsePharmacy  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("pharmacies")
    public final List<Pharmacy> pharmacies;

    public ResponsePharmacy(int response, String error, List<Pharmacy> pharmacies) {
        this.response = response;
        this.error = error;
        this.pharmacies = pharmacies;
    }
}
