/*
 * Reply to a token update call that holds only the integer response code and the error text, with
 * no payload.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ResponseUpdateFcmToken  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;

    public ResponseUpdateFcmToken(int response, String error) {
        this.response = response;
        this.error = error;
    }
}
