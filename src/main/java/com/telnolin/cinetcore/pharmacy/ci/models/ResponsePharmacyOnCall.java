/*
 * Envelope for an on-call pharmacy reply: the response code, the error text and the pharmacy list,
 * plus the period the list covers.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponsePharmacyOnCall  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("pharmacies")
    public final List<Pharmacy> pharmacies;
    /**
     * period, begin and end are kept as raw strings. This class does no date parsing and does not
     * check that begin comes before end.
     */
    @SerializedName("period")
    public final String period;
    @SerializedName("begin")
    public final String begin;
    @SerializedName("end")
    public final String end;

    public ResponsePharmacyOnCall(int response, String error, List<Pharmacy> pharmacies, String period, String begin, String end) {
        this.response = response;
        this.error = error;
        this.pharmacies = pharmacies;
        this.period = period;
        this.begin = begin;
        this.end = end;
    }
}
