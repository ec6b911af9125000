/*
 * Wraps Glide so callers can load a URL or a Drawable into an ImageView with a color placeholder,
 * optionally center-cropped with rounded corners. Each method first checks the context with
 * isContextValid and does nothing if the check fails. Glide.with rejects a destroyed Activity, so
 * the check keeps these calls from reaching it with one.
 */
package com.evrirel.store.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.evrirel.store.R;

public class ImageLoader {

    public static void loadUrl(Context context, ImageView target, String url) {
        if (isContextValid(context)) {
            // The placeholder color shows until the request delivers the image.
            RequestOptions options = new RequestOptions()
                    .placeholder(R.color.image_placeholder)
                    ;

            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(target);
        }
    }

    public static void loadUrlWithCorners(Context context, ImageView target, String url, int cornerRadius) {
        if (isContextValid(context)) {
            // CenterCrop runs before RoundedCorners, so the corners are cut from the cropped
            // image. cornerRadius is in pixels.
            RequestOptions options = new RequestOptions()
                    .transform(new CenterCrop(), new RoundedCorners(cornerRadius))
                    .placeholder(R.color.image_placeholder)
                    ;

            Glide.with(context)
                    .load(url)
                    .apply(options)
                    .into(target);
        }
    }

    public static void loadDrawable(Context context, ImageView target, Drawable drawable) {
        if (isContextValid(context)) {
            RequestOptions options = new RequestOptions()
                    .placeholder(R.color.image_placeholder)
                    ;

            // Sending a Drawable through Glide gives it the same placeholder and lifecycle
            // handling as a URL load.
            Glide.with(context)
                    .load(drawable)
                    .apply(options)
                    .into(target);
        }
    }

    /**
     * Returns false for null and for an Activity that is finishing or destroyed. Any other
     * context, such as an Application, counts as valid. Activity.isDestroyed requires API 17.
     */
    public static boolean isContextValid(final Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            return !(activity.isDestroyed() || activity.isFinishing());
        } else {
            return true;
        }
    }
}
