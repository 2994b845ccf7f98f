/*
 * Envelope for a coupon list reply. It pairs the integer response code and error text with the
 * coupons array, which Gson decodes into Coupon objects.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@Keep
public class ResponseCoupon  {
    @SerializedName("response")
    public final int response;
    @SerializedName("error")
    public final String error;
    @SerializedName("coupons")
    public final List<Coupon> coupons;

    public ResponseCoupon(int response, String error, List<Coupon> coupons) {
        this.response = response;
        this.error = error;
        this.coupons = coupons;
    }
}
