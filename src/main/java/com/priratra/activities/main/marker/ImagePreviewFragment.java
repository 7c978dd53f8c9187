/*
 * Shows one image, loaded from the URL stored in its arguments, inside a pager or list page, and
 * opens ActivityViewImage with the same URL when tapped. newInstance puts the URL into the
 * argument bundle under key "15", and onViewCreated reads it back from there.
 */
package com.priratra.activities.main.marker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.toolbox.NetworkImageView;
import com.priratra.R;
import com.priratra.activities.common.ActivityViewImage;
import com.priratra.utils.helpers.ImageLoadHelper;

public class ImagePreviewFragment extends Fragment {

    public static ImagePreviewFragment newInstance(String imageUrl) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();
        Bundle data = new Bundle();
        // Keeping the URL in the arguments rather than a field lets it survive when the system
        // recreates the fragment.
        data.putString("15", imageUrl);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.main_activity_marker_preview_image_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final String imageUrl = getArguments().getString("15");
        // With no URL, the view stays empty and has no click handler.
        if (imageUrl != null) {
            NetworkImageView imageView = (NetworkImageView) view.findViewById(R.id.id_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-screen viewer gets the same URL under the same key "15".
                    startActivity(new Intent(getActivity(), ActivityViewImage.class).putExtra("15", imageUrl));
                }
            });
            ImageLoadHelper.loadNetworkImage(getArguments().getString("15"), imageView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
