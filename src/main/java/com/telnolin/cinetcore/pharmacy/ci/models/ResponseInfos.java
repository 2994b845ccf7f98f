/*
 * Envelope for an item list reply, holding the integer response code, the error text and the infos
 * array decoded into Infos records.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponseInfos  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("infos")
    public final List<Infos> infos;

    public ResponseInfos(int response, String error, List<Infos> infos) {
        this.response = response;
        this.error = error;
        this.infos = infos;
    }
}
