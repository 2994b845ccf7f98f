/*
 * Envelope for a drug list reply, holding the integer response code, the error text and the drugs
 * array decoded into Drug entries.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponseDrug  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("drugs")
    public final List<Drug> drugs;

    public ResponseDrug(int response, String error, List<Drug> drugs) {
        this.response = response;
        this.error = error;
        this.drugs = drugs;
    }
}
