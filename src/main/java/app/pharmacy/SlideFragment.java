package app.pharmacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telnolin.cinetcore.pharmacy.ci.R;

public class SlideFragment extends androidx.fragment.app.n {

    public int slideIndex;

    /**
     * The index is stored under "image"; L reads it back with the same key, so the two must stay
     * in step.
     */
    public static SlideFragment newInstance(int index) {

        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putInt("image", index);
        fragment.k0(args);
        return fragment;
    }

    @Override
    public final void L(Bundle savedInstanceState) {

        super.L(savedInstanceState);

        // With no bundle, slideIndex keeps its default of 0.
        if (B != null) {
            slideIndex = B.getInt("image");
        }
    }

    @Override
    public final View M(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_slide, container, false);

        ImageView mImageView = (ImageView) rootView.findViewById(R.id.slideImage);

        mImageView.setImageDrawable(b0.b_2.c(q(), slideIndex));

        return rootView;
    }
}
