/*
 * Downloads each requested image into the cache dir on one shared background thread. Each file is
 * named from its url's hash, so getCachedPath can find it later. loadImages reports each failed
 * url, then calls onAllLoaded once every request has been tried. All callbacks run on that
 * background thread.
 */
package com.ixtavio.mobad.common.image;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Downloads images (http or file urls) into the cache dir, off the main thread. */
public class ImageLoader {
    /**
     * One static thread serves all loaders, so batches run one after another in the order they
     * were submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final int TIMEOUT_MS = 10000;
    private final File cacheDir;

    public ImageLoader(Context context) {
        cacheDir = context.getCacheDir();
    }

    public void loadImages(final List<ImageRequest> requests, final LoadCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                for (ImageRequest request : requests) {
                    File file = getFile(request);
                    try (InputStream in = open(request.url);
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } catch (IOException e) {
                        // The partial file is deleted so getCachedPath returns null for it, and
                        // the loop goes on to the next request.
                        file.delete();
                        callback.onSingleFailed(request.url);
                    }
                }
                // This runs even when some or all requests failed; this class never calls
                // onStatusChanged.
                callback.onAllLoaded();
            }
        });
    }

    private static InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // Connect and read each time out after 10 s, so a stalled download throws and frees the
        // thread.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection.getInputStream();
    }

    public String getCachedPath(ImageRequest request) {
        File file = getFile(request);
        // Returns null for an image that hasn't finished downloading or whose download failed.
        return file.exists() ? file.getPath() : null;
    }

    private File getFile(ImageRequest request) {
        // The name depends only on the url's String hashCode, so two urls with the same hash share
        // one file.
        return new File(cacheDir, "img_" + Integer.toHexString(request.url.hashCode()));
    }

    public static class ImageRequest {
        final String url;
        final String md5;

        public ImageRequest(String url, String md5) {
            this.url = url;
            this.md5 = md5;
        }
    }

    public interface LoadCallback {
        void onAllLoaded();

        void onStatusChanged(String mediaName, int status);

        void onSingleFailed(String mediaName);
    }
}
