/*
 * Envelope for a form list reply, holding the integer response code, the error text and the forms
 * array decoded into Form records.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponseForm  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("forms")
    public final List<Form> forms;

    public ResponseForm(int response, String error, List<Form> forms) {
        this.response = response;
        this.error = error;
        this.forms = forms;
    }

}
