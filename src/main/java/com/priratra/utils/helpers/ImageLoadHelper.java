package com.priratra.utils.helpers;

import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.priratra.R;
import com.priratra.network.VolleyManager;

/**
 * One ImageLoader is fetched on first use by any of these methods and then shared by all of them.
 */
public class ImageLoadHelper {

    private static ImageLoader imageLoader;

    /**
     * Loads a profile avatar image from the server into the given ImageView.
     * Reuses the Volley ImageLoader singleton for efficient caching.
     * On error, falls back to a default placeholder icon.
     *
     * @param fileName  The file name of the avatar image on the server.
     * @param imageView The ImageView to display the loaded avatar in.
     */
    public static void loadAvatar(String fileName, final ImageView imageView) {
        // Resolve the ImageLoader once and cache it for subsequent calls
        if (imageLoader == null)
            imageLoader = VolleyManager.getInstance().getImageLoader();

        // The file name is appended as given to a fixed avatar base path, with no encoding.
        String imageUrl = "http://api.parkspot.example/Src/Images/avatar/" + fileName;

        // On error the view shows the default user icon.
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Show default user icon when image fails to load
                imageView.setImageResource(R.drawable.icon_user_default);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isCache) {
                imageView.setImageBitmap(response.getBitmap());
            }
        });
    }

    /**
     * Loads a network image into a NetworkImageView using the Volley ImageLoader.
     * Uses the shared ImageLoader singleton from VolleyManager for cached image fetching.
     *
     * @param url       The URL of the image to load.
     * @param imageView The NetworkImageView to set the image on.
     */
    public static void loadNetworkImage(String url, NetworkImageView imageView) {
        // Resolve the ImageLoader once and cache it for subsequent calls
        if(imageLoader==null)
            imageLoader= VolleyManager.getInstance().getImageLoader();

        // Shows the placeholder while loading and on error. The view is also bound with
        // setImageUrl below using the same loader and URL.
        imageLoader.get(
                url,
                ImageLoader.getImageListener(imageView, R.drawable.image_placholder, R.drawable.image_placholder));
        // Binding through the shared loader lets Volley's image cache serve repeat loads.
        imageView.setImageUrl(url, imageLoader);
    }


    /**
     * Loads an image from the server into the given ImageView.
     * Reuses the VolleyManager ImageLoader singleton for efficient caching.
     * On error, falls back to a default placeholder icon.
     *
     * @param url  Image loading for the Url.
     * @param imageView The ImageView to display the loaded image in.
     */
    public static void loadImage(String url, final ImageView imageView) {
        // Resolve the ImageLoader once and cache it for subsequent calls
        if (imageLoader == null)
            imageLoader = VolleyManager.getInstance().getImageLoader();


        // This path falls back to the same default user icon as avatars.
        imageLoader.get(url, new ImageLoader.ImageListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                imageView.setImageResource(R.drawable.icon_user_default);
            }

            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isCache) {
                imageView.setImageBitmap(response.getBitmap());
            }
        });
    }
}
