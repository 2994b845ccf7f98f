/*
 * Payment web interface that accepts the page's result and error callbacks but discards both, so
 * the payment page runs without this class reacting to them.
 */
package app.pharmacy.ui;

import android.content.Context;

import com.cinetpay.androidsdk.CinetPayWebAppInterface;

public final class SilentWebAppHandler extends CinetPayWebAppInterface {
    public SilentWebAppHandler(Context context, String apiKey,
                               String siteId, String notifyUrl, int resultId,
                               String imgUrl, String failImgUrl) {
        super(context, apiKey, siteId, notifyUrl, resultId, imgUrl, failImgUrl);
    }

    @Override
    public final void onResponse(String response) {}

    @Override
    public final void onError(String error) {}
}
