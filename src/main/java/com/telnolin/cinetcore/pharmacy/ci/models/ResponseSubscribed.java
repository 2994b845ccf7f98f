/*
 * Subscription status reply with a response code and error text, a subscribed flag and an
 * expiration date.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class ResponseSubscribed  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("subscribed")
    public final boolean subscribed;
    /**
     * Kept as unparsed text, so comparing it with a date requires the reader to parse it first.
     */
    @SerializedName("expiration_date")
    public final String expiration_date;

    public ResponseSubscribed(int response, String error, boolean subscribed, String expiration_date) {
        this.response = response;
        this.error = error;
        this.subscribed = subscribed;
        this.expiration_date = expiration_date;
    }
}
