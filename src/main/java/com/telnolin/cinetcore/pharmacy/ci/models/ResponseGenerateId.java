/*
 * Reply to an id generation request, with an integer response code and error text. The id itself
 * is a string here, although the other model ids in this package are ints.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep 
public class ResponseGenerateId {
    @SerializedName("response")
    public final int response;
    @SerializedName("id")
    public final String id;
    @SerializedName("error")
    public final String error;

    public ResponseGenerateId(int response, String id, String error) {
        this.response = response;
        this.id = id;
        this.error = error;
    }
}
