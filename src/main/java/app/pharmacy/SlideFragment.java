package app.pharmacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.telnolin.cinetcore.pharmacy.ci.R;

public class SlideFragment extends Fragment {

    public int imageResId;

    /**
     * The image id is stored under "image"; onCreate reads it back with the same key, so the two must stay
     * in step.
     */
    public static SlideFragment newInstance(int imageResId) {

        SlideFragment fragment = new SlideFragment();
        Bundle args = new Bundle();
        args.putInt("image", imageResId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // With no bundle, imageResId keeps its default of 0.
        if (getArguments() != null) {
            imageResId = getArguments().getInt("image");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_slide, container, false);

        ImageView mImageView = (ImageView) rootView.findViewById(R.id.slideImage);

        mImageView.setImageDrawable(ContextCompat.getDrawable(getContext(), imageResId));

        return rootView;
    }
}
