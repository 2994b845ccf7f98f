/*
 * Forwards a tap on the phone view to the details fragment's mListener with the phone captured at
 * creation; mListener is read at click time, so the tap does nothing while the fragment is
 * detached.
 */
package app.pharmacy;

import android.view.View;

class PhoneClickListener implements View.OnClickListener {

    private final PharmacyDetailsFragment fragment;
    private final String phone;

    PhoneClickListener(PharmacyDetailsFragment fragment, String phone) {
        this.fragment = fragment;
        this.phone = phone;
    }

    @Override
    public void onClick(View view) {
       if (fragment.mListener != null) {
            fragment.mListener.onPhoneClick(phone);
       }
    }
}
