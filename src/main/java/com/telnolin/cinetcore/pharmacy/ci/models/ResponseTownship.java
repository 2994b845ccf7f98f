/*
 * Envelope for a township list reply, holding the integer response code, the error text and the
 * townships array decoded into Township elements.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponseTownship  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("townships")
    public final List<Township> townships;

    public ResponseTownship(int response, String error, List<Township> townships) {
        this.response = response;
        this.error = error;
        this.townships = townships;
    }
}
