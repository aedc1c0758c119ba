/*
 * Downloads images on a shared pool of three threads and keeps each one as a file in the cache
 * directory. load sets the placeholder and tags the view at once. A pool thread then refreshes the
 * file if it is missing or stale, decodes it and posts the bitmap back to the main thread, where
 * it is applied only if the view's tag still matches.
 */
package com.obdarix.pos.teatime.images;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL into an ImageView off the main thread. The placeholder shows until
 * the image arrives; a downloaded file is kept in the app's cache directory and reused while it
 * is younger than maxAge milliseconds.
 */
public class ImageLoader {

    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void loadImage(ImageView imageView, String url, int placeholder, long maxAge) {
        load(imageView, url, placeholder, maxAge);
    }

    public static void load(final ImageView imageView, final String url, int placeholder, final long maxAge) {
        imageView.setImageResource(placeholder);
        // A recycled view takes only the image of the URL it was given last.
        imageView.setTag(url);
        if (url == null || url.length() == 0) return;

        // The file name is the URL's hash in hex; a hash of -1, for example, gives img_ffffffff.
        final File cacheFile = new File(imageView.getContext().getCacheDir(),
                "img_" + Integer.toHexString(url.hashCode()));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A maxAge of 0 refetches on nearly every call; if the download throws, the
                    // catch skips decoding, so even an existing older file is not shown.
                    if (!cacheFile.exists() || System.currentTimeMillis() - cacheFile.lastModified() > maxAge) {
                        download(url, cacheFile);
                    }
                    final Bitmap bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                    // A file that does not decode leaves the placeholder in place.
                    if (bitmap == null) return;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the main thread, the only thread allowed to change the view.
                            if (url.equals(imageView.getTag())) imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void download(String url, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        // The download first goes to a part file named with the thread id, so two pool threads
        // fetching the same URL never write the same file. The cache file appears only when
        // complete, through the rename.
        File part = new File(target.getAbsolutePath() + "." + Thread.currentThread().getId() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
            connection.disconnect();
        }
        if (!part.renameTo(target)) {
            throw new IOException("Could not cache " + url);
        }
    }
}
