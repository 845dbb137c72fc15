// Stand-in for Google Play services' ImageManager (the service can't be had here): loads the image
// behind a URI through the ContentResolver and hands it to the listener on the main thread.
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;

public final class ImageManager
{
    public interface OnImageLoadedListener
    {
        /** drawable is null and isRequestedDrawable false when the image could not be loaded. */
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private static final String TAG = "ImageManager";

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context)
    {
        mContext = context;
    }

    public static ImageManager create(Context context)
    {
        return new ImageManager(context.getApplicationContext());
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri)
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Drawable drawable = load(uri);
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }

    private Drawable load(Uri uri)
    {
        try
        {
            InputStream in = mContext.getContentResolver().openInputStream(uri);
            try
            {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "loadImage " + uri, e);
            return null;
        }
    }
}
