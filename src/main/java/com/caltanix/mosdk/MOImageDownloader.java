/*
 * Each call to downloadImage starts its own thread, which makes one blocking GET through
 * MOUtil.http_request_is and decodes the body. Exactly one result is then posted to the main
 * looper, even when the request fails.
 */
package com.caltanix.mosdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches an image on a worker thread and hands the bitmap to its listener on the main thread;
 * status 0 means the image arrived.
 */
public class MOImageDownloader {
    public interface imageDownloaderEventListener {
        void imageDownloaderComplete(int status, Bitmap bitmap);
    }

    private imageDownloaderEventListener mListener;

    /**
     * The context is not kept or used.
     */
    public MOImageDownloader(Context aContext) {
    }

    public void setEventListener(imageDownloaderEventListener aListener) {
        mListener = aListener;
    }

    /**
     * Concurrent downloads report in the order they finish, not in the order they were called.
     */
    public void downloadImage(final String aURL) {
        new Thread() {
            public void run() {
                Bitmap aBitmap = null;
                try {
                    // The empty body means nothing is written. A non-200 answer or a connection
                    // error comes back as null instead of throwing.
                    InputStream aIn = MOUtil.http_request_is(new URL(aURL), "GET", "");
                    if (aIn != null) {
                        // decodeStream returns null for data it cannot decode, and that is then
                        // reported as a failure.
                        aBitmap = BitmapFactory.decodeStream(aIn);
                        aIn.close();
                    }
                } catch (IOException aError) {
                    MOLog.info("MOImageDownloader: " + aURL + " - " + aError);
                }
                final Bitmap aResult = aBitmap;
                // Posting to the main looper means the listener always runs on the UI thread,
                // after a success or a failure alike.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read when the result arrives, not when the download
                        // started, so one set in the meantime receives it.
                        imageDownloaderEventListener aListener = mListener;
                        // Status is 1 whenever no bitmap was made: unreachable server, non-200
                        // answer, I/O error or undecodable data.
                        if (aListener != null)
                            aListener.imageDownloaderComplete(aResult != null ? 0 : 1, aResult);
                    }
                });
            }
        }.start();
    }
}
