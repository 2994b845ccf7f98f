/*
 * Immutable pharmacy record filled from JSON by Gson, combining identity, location, address,
 * contact and township data.
 */
package com.telnolin.cinetcore.pharmacy.ci.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class Pharmacy  {
    @SerializedName("id")
    public final int id;
    @SerializedName("name")
    public final String name;
    /**
     * Latitude paired with lng below; both are doubles, unlike the integer ids in this record.
     */
    @SerializedName("lat")
    public final double lat;
    @SerializedName("lng")
    public final double lng;
    @SerializedName("address")
    public final String address;
    @SerializedName("contacts")
    public final String contacts;
    @SerializedName("township")
    public final String township;
    @SerializedName("city")
    public final String city;
    /**
     * Coupons arrive here as a single string, not as a list of Coupon objects as in
     * ResponseCoupon.
     */
    @SerializedName("coupons")
    public final String coupons;
    /**
     * Integer key for the township, kept alongside the township name string above.
     */
    @SerializedName("township_id")
    public final int township_id;
    /**
     * Integer code whose values this class does not interpret.
     */
    @SerializedName("status")
    public final int status;

    public Pharmacy(int id, String name, double lat, double lng, String address, String contacts, String township, String city, String coupons, int township_id, int status) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.contacts = contacts;
        this.township = township;
        this.city = city;
        this.coupons = coupons;
        this.township_id = township_id;
        this.status = status;
    }
}
