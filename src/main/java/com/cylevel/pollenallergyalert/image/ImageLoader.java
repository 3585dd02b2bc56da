/*
 * Loads a bitmap for a Download, using a decodable local cache file when one exists and otherwise
 * fetching the image with an HTTP GET. When a cache path is usable, the response is streamed to a
 * ".part" file, renamed into place and decoded from disk; without a cache, or if that step throws,
 * the response stream is decoded in memory instead. Results reach the caller through
 * BitmapCallback, and loadBitmap wraps this into a plain return value. All work, including network
 * and disk I/O, runs on the calling thread.
 */
package com.cylevel.pollenallergyalert.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cylevel.pollenallergyalert.model.Download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class ImageLoader {
    private static final int BUFFER_SIZE = 8192;

    /**
     * The bitmap passed in may be null when decoding fails; fromCache is true only for a bitmap
     * read from an existing cache file.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(Bitmap bitmap, boolean fromCache);
    }

    /**
     * DO NOT CALL ON UI THREAD!
     */
    public static Bitmap loadBitmap(final Download download) throws IOException {
        // The anonymous callback cannot assign a local variable, so it writes into this holder.
        // The callback runs synchronously, so the field is set before the return. If the callback
        // fires twice, the later bitmap wins, and it stays null if nothing decoded.
        final BitmapHolder holder = new BitmapHolder();
        loadBitmapWithCallback(download, new BitmapCallback() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, boolean fromCache) {
                holder.bitmap = bitmap;
            }
        });

        return holder.bitmap;
    }

    /**
     * DO NOT CALL ON UI THREAD!
     */
    public static void loadBitmapWithCallback(Download download, BitmapCallback callback) throws IOException {
        // Check if already downloaded
        File cache = download.getLocalFile();
        boolean fileExists = false;
        // This is true only when no cache file exists yet and its parent directory exists or can
        // be created. After an existing but undecodable file is deleted below, it stays false, so
        // the fresh download is decoded in memory and not written back.
        boolean cacheIsSpecified = false;

        if (cache != null) {
            fileExists = cache.exists();
            if (!fileExists) {
                File parentDir = cache.getParentFile();
                cacheIsSpecified = parentDir.exists() || parentDir.mkdirs();
            }
        }

        Bitmap bitmap = null;

        if (fileExists) {
            try {
                bitmap = BitmapFactory.decodeFile(cache.toString());
                if (bitmap == null) {
                    // An undecodable cache file is removed so that a later call does not find it
                    // again.
                    cache.delete();
                } else {
                    callback.onBitmapLoaded(bitmap, true);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(BitmapLoadTask.class.getName(), e.toString());
            }
        }

        // A cache hit ends the call only when download.completed is true. Otherwise the image is
        // fetched again, and the callback fires a second time with fromCache false.
        if (bitmap != null && !download.completed) {
            return;
        }

        HttpURLConnection connection = (HttpURLConnection) download.getUri().toURL().openConnection();
        connection.setRequestMethod("GET");
        InputStream inputStream = connection.getInputStream();

        if (cacheIsSpecified) {
            try {
                // The response is written under a temporary name and then renamed, so the cache
                // path does not hold a half-written file if the copy fails partway.
                File write = new File(cache.toString() + ".part");
                copyStreamToFile(inputStream, write.toString());
                write.renameTo(cache);
                bitmap = BitmapFactory.decodeFile(cache.toString());
                callback.onBitmapLoaded(bitmap, false);
                return;
            } catch (Exception | OutOfMemoryError e) {
                Log.e(BitmapLoadTask.class.getName(), e.toString());
            }
        }

        // Try to load bitmap anyway - this may result in out of memory
        try {
            // This point is reached when no cache path is usable or when writing or decoding the
            // cache file threw.
            bitmap = BitmapFactory.decodeStream(inputStream);
            callback.onBitmapLoaded(bitmap, false);
        } catch (Exception | OutOfMemoryError e) {
            Log.e(BitmapLoadTask.class.getName(), e.toString());
        }
        finally {
            inputStream.close();
        }
    }

    private static void copyStreamToFile(InputStream inputStream, String fname)  throws IOException{
        byte buffer[] = new byte[BUFFER_SIZE];
        int offset;
        FileOutputStream outStream = new FileOutputStream(fname);

        try {
            // The loop copies up to BUFFER_SIZE bytes per read until read returns -1 at end of
            // stream, writing only the count actually read.
            while((offset = inputStream.read(buffer,0,BUFFER_SIZE)) != -1)
            {
                outStream.write(buffer,0,offset);
            }

            inputStream.close();
            outStream.flush();
        } finally {
            outStream.close();
        }
    }

    private static class BitmapHolder {
        private Bitmap bitmap;
    }
}
