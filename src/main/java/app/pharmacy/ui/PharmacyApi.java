/*
 * Retrofit service interface in which each method builds one Call to a PHP endpoint under a
 * version path segment chosen by the caller; for example, fetchCoupons("v2", key) targets
 * v2/coupons.php. POST methods are form-url-encoded, so each @Field argument is sent as a
 * name=value pair in the request body, while GET methods send only the path. Nothing goes over the
 * network until the caller runs execute() or enqueue() on the returned Call.
 */
package app.pharmacy.ui;

import com.telnolin.cinetcore.pharmacy.ci.models.ResponseConfig;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseCoupon;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDonation;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseDrug;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseForm;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseGenerateId;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseInfos;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacy;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponsePharmacyOnCall;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseSubscribed;
import com.telnolin.cinetcore.pharmacy.ci.models.ResponseTownship;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface PharmacyApi {

    /**
     * Sends device details together with the five fetched flags as ints and the begin and end
     * strings; the reply is read as a plain String, so the converter on the Retrofit instance must
     * be able to produce one.
     */
    @POST("{version}/adddevice.php")
    @FormUrlEncoded
    Call<String> addDevice(
            @Path("version") final String version,
            @Field("fcm_token") final String fcmToken,
            @Field("app_version_code") final int appVersionCode,
            @Field("network_operator_name") final String networkOperatorName,
            @Field("model") final String model,
            @Field("android_version") final String androidVersion,
            @Field("email") final String email,
            @Field("pref_key_townships_fetched") final int isTownshipsFetched,
            @Field("pref_key_pharmacies_fetched") final int isPharmaciesFetched,
            @Field("pref_key_pharmacies_on_call_fetched") final int isPharmaciesOnCallFetched,
            @Field("pref_key_drugs_fetched") final int isDrugsFetched,
            @Field("pref_key_coupons_fetched") final int isCouponsFetched,
            @Field("pref_key_begin") final String begin,
            @Field("pref_key_end") final String end,
            @Field("ouloulou") final String key
    );

    /**
     * Both subscription calls identify the user by FCM token and email; checkActivationCode also
     * sends a code field.
     */
    @POST("{version}/subscribed.php")
    @FormUrlEncoded
    Call<ResponseSubscribed> fetchSubscribed(
            @Path("version") final String version,
            @Field("fcm_token") final String fcmToken,
            @Field("email") final String email
    );

    @POST("{version}/check-activation-code.php")
    @FormUrlEncoded
    Call<ResponseSubscribed> checkActivationCode(
            @Path("version") final String version,
            @Field("fcm_token") final String fcmToken,
            @Field("email") final String email,
            @Field("code") final String code
    );

    /**
     * The five list downloads (townships, pharmacies, on-call pharmacies, drugs and coupons) share
     * one shape, a version segment plus the ouloulou field; the callbacks shown here pass "v2" and
     * the same fixed string.
     */
    @POST("{version}/townships.php")
    @FormUrlEncoded
    Call<ResponseTownship> fetchTownships(
            @Path("version") final String version,
            @Field("ouloulou") final String key
    );

    @POST("{version}/pharmacies.php")
    @FormUrlEncoded
    Call<ResponsePharmacy> fetchPharmacies(
            @Path("version") final String version,
            @Field("ouloulou") final String key
    );

    @POST("{version}/gardes.php")
    @FormUrlEncoded
    Call<ResponsePharmacyOnCall> fetchPharmaciesOnCall(
            @Path("version") final String version,
            @Field("ouloulou") final String key
    );

    @POST("{version}/drugs.php")
    @FormUrlEncoded
    Call<ResponseDrug> fetchDrugs(
            @Path("version") final String version,
            @Field("ouloulou") final String key
    );

    @POST("{version}/coupons.php")
    @FormUrlEncoded
    Call<ResponseCoupon> fetchCoupons(
            @Path("version") final String version,
            @Field("ouloulou") final String key
    );

    /**
     * The sync callbacks read this reply first: its response field decides whether they go on, and
     * its coupons, drugs and pharma values become the versions saved after a download.
     */
    @GET("{version}/config2.php")
    Call<ResponseConfig> getConfig(
            @Path("version") final String version
    );

    @GET("{version}/infos.php")
    Call<ResponseInfos> getInfos(
            @Path("version") final String version
    );

    /**
     * These GET calls take no parameters beyond the version segment.
     */
    @GET("{version}/generateid.php")
    Call<ResponseGenerateId> generateId(
            @Path("version") final String version
    );

    @GET("{version}/forms.php")
    Call<ResponseForm> getForms(
            @Path("version") final String version
    );

    @GET("{version}/donations.php")
    Call<ResponseDonation> getDonations(
            @Path("version") final String version
    );
}
