/*
 * Loads images by URI into Bitmaps through three shared fetchers made by init: a persistent and a
 * themed one, each with its own disc directory, and a temporary one with no disc directory (or the
 * persistent one itself). execute posts the start notice, answers from the per-fetcher LRU memory
 * cache when it can, and otherwise hands the task to a shared pool that reads the disc file or
 * downloads it, then decodes and caches it. Each outcome is posted through the task's
 * ImageTaskContext when it has one, or else to the main-thread Handler. init must run before the
 * getters return anything but null.
 */
package com.garlavo.common.connection.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.garlavo.common.connection.HttpDataService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Fetches images over HTTP into Bitmaps, with a memory cache; the persistent and the themed
 * fetcher also keep the downloaded files on disc (under files/cache), so they survive restarts.
 * {@link #execute(ImageTask)} may be called from any thread; the outcome comes on the main thread.
 */
public class ImageFetcher {

    /** The image could not be read (bad address, connection failure). */
    public static final int ERROR_IO = -1;
    /** The data read is not an image. */
    public static final int ERROR_DECODE = -2;

    /**
     * Three worker threads are shared by all fetchers; as daemon threads they do not keep the
     * process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "ImageFetcher");
            thread.setDaemon(true);
            return thread;
        }
    });

    private static ImageFetcher sPersistentFetcher;
    private static ImageFetcher sTemporaryFetcher;
    private static ImageFetcher sThemedFetcher;

    /**
     * Null for the temporary fetcher, which then skips the disc and downloads every time its
     * memory cache misses.
     */
    private final File mDiscDir;
    private final LruCache<String, Bitmap> mMemoryCache;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Makes the shared fetchers (BaseApplication). Without temporary-image support, temporary
     * images go through the persistent fetcher.
     */
    public static void init(Context context, boolean supportTemporaryImage) {
        // Disc files go under the app's files directory, in cache/images and cache/themed, and
        // this class never deletes them.
        File root = new File(context.getFilesDir(), "cache");
        sPersistentFetcher = new ImageFetcher(new File(root, "images"));
        sThemedFetcher = new ImageFetcher(new File(root, "themed"));
        sTemporaryFetcher = supportTemporaryImage ? new ImageFetcher(null) : sPersistentFetcher;
    }

    public static ImageFetcher getPersistentFetcher() {
        return sPersistentFetcher;
    }

    public static ImageFetcher getTemporaryFetcher() {
        return sTemporaryFetcher;
    }

    public static ImageFetcher getThemedFetcher() {
        return sThemedFetcher;
    }

    private ImageFetcher(File discDir) {
        mDiscDir = discDir;
        // The memory budget is a sixteenth of the heap limit, in kilobytes; for a 256 MB heap that
        // is 262144 / 16 = 16384 KB.
        int kiloBytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        mMemoryCache = new LruCache<String, Bitmap>(kiloBytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Sizes are in kilobytes to match the budget, rounded down but at least 1; a
                // 100x100 ARGB_8888 bitmap is 40000 bytes, counted as 39.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    public void execute(final ImageTask task) {
        if (task.context != null && task.context.isDestroyed()) {
            return;
        }
        // The start notice is posted before the cache check, so even a memory hit shows the
        // progress bar or default image before the bitmap is delivered.
        deliver(task, new Runnable() {
            @Override
            public void run() {
                started(task);
            }
        });
        // A null uri skips the memory cache and then fails in load with ERROR_IO.
        final Bitmap cached = task.uri != null ? mMemoryCache.get(task.uri) : null;
        if (cached != null) {
            completed(task, cached);
            return;
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Checked again on the worker, since the context may have been destroyed while the
                // task waited in the pool.
                if (task.context != null && task.context.isDestroyed()) {
                    return;
                }
                byte[] data;
                try {
                    data = load(task.uri);
                } catch (HttpStatusException e) {
                    failed(task, e.status);
                    return;
                } catch (IOException e) {
                    failed(task, ERROR_IO);
                    return;
                }
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (bitmap == null) {
                    failed(task, ERROR_DECODE);
                    return;
                }
                // Only decoded bitmaps enter the memory cache, keyed by uri, so a later execute
                // with the same uri completes without using the pool.
                mMemoryCache.put(task.uri, bitmap);
                completed(task, bitmap);
            }
        });
    }

    /** The image's bytes, from the disc cache or downloaded (and then kept there). */
    private byte[] load(String uri) throws IOException {
        if (uri == null) {
            throw new IOException("No image address");
        }
        File file = mDiscDir != null ? new File(mDiscDir, fileName(uri)) : null;
        // A disc hit returns without any network request, so a stored image is never refreshed
        // here.
        if (file != null && file.isFile()) {
            return HttpDataService.readAll(new FileInputStream(file));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        byte[] data;
        try {
            int status = connection.getResponseCode();
            // Any status other than 200, such as 204 or 404, fails and nothing is written to disc.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpStatusException(status);
            }
            data = HttpDataService.readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
        // Writing to a .tmp file and then renaming keeps a half-written download from sitting
        // under the final name that the next load would read.
        if (file != null) {
            mDiscDir.mkdirs();
            File temp = new File(mDiscDir, file.getName() + ".tmp");
            FileOutputStream out = new FileOutputStream(temp);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            temp.renameTo(file);
        }
        return data;
    }

    private void completed(final ImageTask task, final Bitmap bitmap) {
        deliver(task, new Runnable() {
            @Override
            public void run() {
                hideProgress(task);
                // With a callback the view is left alone, so the callback must set the bitmap
                // itself.
                if (task.callback != null) {
                    task.callback.onFetchingCompleted(task, bitmap);
                } else if (task.view instanceof ImageView) {
                    ((ImageView) task.view).setImageBitmap(bitmap);
                }
            }
        });
    }

    private void failed(final ImageTask task, final int errorCode) {
        deliver(task, new Runnable() {
            @Override
            public void run() {
                hideProgress(task);
                // Without a callback a failure only hides the progress bar; the ImageView keeps
                // the default image that started gave it.
                if (task.callback != null) {
                    task.callback.onFetchingFailed(task, errorCode);
                }
            }
        });
    }

    private void started(ImageTask task) {
        if (task.pbLoading != null) {
            task.pbLoading.setVisibility(View.VISIBLE);
        }
        if (task.callback != null) {
            task.callback.onFetchingStarted(task);
        } else if (task.view instanceof ImageView && task.defaultResId != 0) {
            ((ImageView) task.view).setImageResource(task.defaultResId);
        }
    }

    private void hideProgress(ImageTask task) {
        if (task.pbLoading != null) {
            task.pbLoading.setVisibility(View.GONE);
        }
    }

    private void deliver(ImageTask task, Runnable work) {
        // Work for a task with a context follows that context's lifecycle (held while inactive,
        // dropped once destroyed); other work goes straight to the main looper.
        if (task.context != null) {
            task.context.post(work);
        } else {
            mHandler.post(work);
        }
    }

    private static String fileName(String uri) {
        byte[] digest;
        try {
            // The digest only turns the uri into a fixed-length file name: 16 bytes become 32
            // lowercase hex digits.
            digest = MessageDigest.getInstance("MD5").digest(uri.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder name = new StringBuilder();
        for (byte b : digest) {
            // b & 0xff gives 0 to 255, so each byte becomes exactly two digits, for example 10 as
            // 0a.
            name.append(String.format("%02x", b & 0xff));
        }
        return name.toString();
    }

    /**
     * Carries the HTTP status out of load so execute can report it instead of ERROR_IO.
     */
    private static class HttpStatusException extends IOException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpStatusException(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }
}
