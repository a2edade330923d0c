/*
 * Binds remote images into list-row views through one shared ImageCache that initImageCaches
 * creates once and every later call reuses. Each request puts a fresh AsyncLoaderCallback in the
 * view's tag and passes the same object to the cache. A cache hit is shown at once; otherwise a
 * loading state is shown until the cache reports back through the callback. Results are applied on
 * the main thread and only if the view's tag is still that callback, so a recycled row never shows
 * an image meant for an earlier item.
 */
package com.seltavia.android.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.seltavia.android.Util;
import com.seltavia.android.ui.RecyclingBitmapDrawable;

import java.io.IOException;

public final class ImageLoader {

    private static final String TAG = ImageLoader.class.getSimpleName();

    private static final String DISK_CACHE_PREFIX = "img";

    private static final int DISK_CACHE_COUNT = 500;

    /**
     * Shared by all rows and null until initImageCaches runs; any image request before that
     * throws.
     */
    private static ImageCache mImageCache = null;

    /**
     * A second call only logs a warning and keeps the first cache, so the context and settings
     * given first stay in effect.
     */
    public static void initImageCaches(Context context) {
        if (mImageCache != null) {
            Log.w(TAG, "image cache already initialized");
            return;
        }

        mImageCache = new ImageCache(context,
                DISK_CACHE_PREFIX,
                DISK_CACHE_COUNT);

        Log.d(TAG, "large image cache initialized with prefix '" + DISK_CACHE_PREFIX + "' " + DISK_CACHE_COUNT
                + " disk entries");
    }

    /**
     * width and height are passed unchanged to ImageCache.getBitmap; callback runs only after an
     * image is actually shown, never on empty URL or error.
     */
    public static void setImageLargeForListView(ImageView imageView,
                                                View loadingView,
                                                String imageUrl,
                                                int width,
                                                int height,
                                                Runnable callback) {

        setImageForListRow(imageUrl, imageView, loadingView, mImageCache, width, height, callback);
    }

    private static void setImageForListRow(String imageUrl,
                                           ImageView imageView,
                                           View loadingView,
                                           ImageCache imageCache,
                                           int width,
                                           int height,
                                           Runnable callback) {
        if (imageCache == null) {
            throw new RuntimeException("setImageForListRow - image cache not initialized");
        }

        if (imageView == null) {
            throw new RuntimeException("setImageForListRow - image view is null");
        }

        try {
            // An empty or null URL hides both the image and the loading view, and the callback is
            // not run. Clearing the tag drops a request still pending for this recycled row.
            if (imageUrl == null || imageUrl.length() == 0) {
                imageView.setTag(null);
                setImageDrawable(imageView, loadingView, null);
                return;
            }

            // A new callback per request gives each request its own identity, which setDrawable
            // later checks against the tag.
            ImageCache.ImageCallback ic = new AsyncLoaderCallback(imageView, loadingView, callback); // so that callback will have same reference
            imageView.setTag(ic);
            // A non-null result is a synchronous hit; null means the image will arrive later
            // through ic.imageAvailable.
            RecyclingBitmapDrawable bitmap = imageCache.getBitmap(imageUrl, width, height, ic);
            if (bitmap != null) {
                setImageDrawable(imageView, loadingView, bitmap);
                if (callback != null) {
                    callback.run();
                }
             } else {
                setImageLoading(imageView, loadingView);
            }
        } catch (IOException e) {
            setImageLoadingError(imageView, loadingView);
        }
    }

    /////// UI controls

    private static void setImageLoading(ImageView imageView, View loadingView) {
        // With a loading view, it replaces the image; without one, the image view stays visible
        // but empty.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setImageDrawable(null);
        }
    }

    private static void setImageDrawable(ImageView imageView, View loadingView, RecyclingBitmapDrawable drawable) {
        Log.d(TAG, "setImageDrawable:" + imageView + ":" + loadingView + ":" + drawable);
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        // A null drawable hides the image view entirely rather than leaving an old bitmap in
        // place.
        if (drawable == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(drawable);
        }
    }

    private static void setImageLoadingError(ImageView imageView, View loadingView) {
        Log.v(TAG, "setImageLoadingError:" + imageView + ":" + loadingView);
        // The null check lets this run even without an image view; the other UI helpers assume a
        // non-null one.
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the target views and the caller's callback for one request, and marshals the cache's
     * answer onto the main thread before touching them.
     */
    private static final class AsyncLoaderCallback implements ImageCache.ImageCallback {

        private ImageView mImageView;

        private View mLoadingView;

        private Runnable mCallback;

        private Handler mUiHandler;

        public AsyncLoaderCallback(ImageView imageView, View loadingView, Runnable callback) {
            mImageView = imageView;
            mLoadingView = loadingView;
            mCallback = callback;
            // The no-argument Handler binds to the constructing thread's looper and throws if that
            // thread has none; since setDrawable asserts the UI thread, requests must be started
            // on the main thread.
            mUiHandler = new Handler();
        }

        @Override
        public void imageAvailable(final ImageCache.Status status, final RecyclingBitmapDrawable drawable) {
            Log.d(TAG, "imageAvailable:" + status + ":" + drawable);

            // Already on the main thread, the result is applied directly instead of posted, so a
            // synchronous answer updates the row immediately.
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                Log.v(TAG, "imageAvailable: already in UI thread:" + drawable);
                setDrawable(status, drawable);
                return;
            }

            Log.v(TAG, "imageAvailable: posting for UI thread:" + drawable);

            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "imageAvailable: runnable in UI thread:" + String.valueOf(drawable));
                    setDrawable(status, drawable);
                }                
            });
        }

        private void setDrawable(ImageCache.Status status, RecyclingBitmapDrawable drawable) {
            Util.checkUIThread();

            // The tag changes when the row is rebound to another URL or cleared for an empty one,
            // so a late result for a stale request is dropped here.
            if (mImageView.getTag() != this) {
                Log.d(TAG, "setDrawable: wrong tag:" + mImageView.getTag() + "/" + this);
                return;
            }

            switch (status) {
                case Available:
                    setImageDrawable(mImageView, mLoadingView, drawable);
                    if (mCallback != null) {
                        mCallback.run();
                    }
                    break;

                // Any status other than Available is shown as a load error.
                default:
                    setImageLoadingError(mImageView, mLoadingView);
                    break;
            }
        }
    }


}
