/*
 * Runs each download as a Task on a cached thread pool and keeps it in a map by tag, so cancel and
 * pauseAll can reach it while it runs. Task.run makes up to retryCount + 1 attempts of transfer,
 * which streams the HTTP body straight into folder/fileName. It then reports completion, cancel,
 * pause or the last error. cancel and pauseAll only set volatile flags, and the transfer loop
 * reads them after each buffer and stops. Every listener event is posted from the worker thread to
 * the main looper, in the order the worker posts it.
 */
package com.priletro.phonecolorcaller.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.priletro.phonecolorcaller.util.DownloadLog;
import com.priletro.phonecolorcaller.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads URLs over HTTP straight into folder/fileName, one background task a tag, and reports
 * each download's events to its listener on the main thread.
 */
public final class Downloader {
    /**
     * Created lazily in getInstance, which is synchronized so two threads cannot each create one.
     */
    private static Downloader instance;

    /**
     * Maps each tag to its running task. A second download under the same tag replaces the entry
     * while the first task keeps running. run removes only its own entry, so when the older task
     * ends it does not drop the newer one.
     */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Each task gets a thread of its own, reusing an idle one when there is one, with no limit on
     * how many run at once.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Until initialize is called, the defaults apply: a 10 s timeout and 3 retries.
     */
    private SyncConfig config = new SyncConfig();

    public static synchronized Downloader getInstance() {
        if (instance == null) {
            instance = new Downloader();
        }
        return instance;
    }

    /**
     * The context is not used. Tasks already made keep the SyncConfig object they were built with.
     */
    public void initialize(Context context, SyncConfig config) {
        this.config = config;
    }

    /**
     * The task is in the map before it runs, so a cancel that comes first still reaches it. run
     * then skips every attempt and reports onStarted, then onCanceled.
     */
    public void download(DownloadRequest request, String tag, DownloadListener listener) {
        Task task = new Task(request, tag, listener, config);
        tasks.put(tag, task);
        executor.execute(task);
    }

    /**
     * Removing first means a later pauseAll does not touch this task, and an unknown tag is
     * ignored. The running task notices the flag only at its next loop check.
     */
    public void cancel(String tag) {
        Task task = tasks.remove(tag);
        if (task != null) {
            task.canceled = true;
        }
    }

    /**
     * Clearing the map right away lets new downloads reuse the tags. A paused download is not
     * resumed: a new download under the same tag writes the file again from its first byte.
     */
    public void pauseAll() {
        for (Task task : tasks.values()) {
            task.paused = true;
        }
        tasks.clear();
    }

    /**
     * Events go through the main looper's queue, so listeners run on the main thread in the order
     * the events were posted.
     */
    private static void post(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private final class Task implements Runnable {
        private final DownloadRequest request;
        private final String tag;
        private final DownloadListener listener;
        private final SyncConfig config;
        /**
         * Volatile, so the worker thread sees flags set from other threads.
         */
        volatile boolean canceled;
        volatile boolean paused;

        Task(DownloadRequest request, String tag, DownloadListener listener, SyncConfig config) {
            this.request = request;
            this.tag = tag;
            this.listener = listener;
            this.config = config;
        }

        @Override
        public void run() {
            DownloadLog.logDownloadMessage("start " + tag + " from " + request.url);
            post(listener::onStarted);
            // Holds the last attempt's exception. With the default retryCount of 3, the loop makes
            // up to four attempts, one after another with no wait between them.
            IOException error = null;
            // The first try and then retryCount more.
            for (int attempt = 0; attempt <= config.getRetryCount() && !canceled && !paused; attempt++) {
                try {
                    // A transfer stopped by cancel or pause ends the loop and is reported below.
                    if (transfer()) {
                        // The two-argument remove drops the entry only while it still maps to this
                        // task.
                        tasks.remove(tag, this);
                        post(listener::onCompleted);
                        return;
                    }
                } catch (IOException e) {
                    error = e;
                    DownloadLog.logDownloadMessage("try " + attempt + " of " + tag + " failed: " + e);
                }
            }
            tasks.remove(tag, this);
            // Cancel wins when both flags are set.
            if (canceled || paused) {
                post(canceled ? listener::onCanceled : listener::onPaused);
                return;
            }
            // With retryCount zero or more, reaching here means every attempt threw, so error
            // holds the last exception. String.valueOf turns a null message into the text null.
            final DownloadException failure = new DownloadException(String.valueOf(error.getMessage()), error);
            post(() -> listener.onFailed(failure));
        }

        /**
         * Returns true when the whole body was written, false when a cancel or pause stopped it.
         */
        private boolean transfer() throws IOException {
            // Posted on every attempt, so a retried download reports onConnecting more than once
            // but onStarted only once.
            post(listener::onConnecting);
            HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
            // Both timeouts are in milliseconds, and the read timeout applies to each read, not to
            // the whole body.
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
            InputStream input = null;
            OutputStream output = null;
            try {
                int code = connection.getResponseCode();
                // Any status other than 200 fails the attempt, and the loop in run tries again.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " from " + request.url);
                }
                // getContentLength returns -1 when the length is unknown, which turns off progress
                // reporting below.
                final long total = connection.getContentLength();
                final boolean rangeSupport = "bytes".equals(connection.getHeaderField("Accept-Ranges"));
                post(() -> listener.onConnected(total, rangeSupport));
                input = connection.getInputStream();
                // FileOutputStream truncates an existing file, so each attempt starts the file
                // afresh.
                output = new FileOutputStream(new File(request.folder, request.fileName.toString()));
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The flags are checked after a read and before its write, so the bytes just
                    // read are dropped and the file is left partial.
                    if (canceled || paused) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                    done += read;
                    // Progress is an integer percent, posted only when it changes, and starting at
                    // -1 makes the first chunk post even at 0. With a total of 40,000, a first
                    // read of 8192 bytes gives 819,200 / 40,000 = 20.
                    if (total > 0 && done * 100 / total != percent) {
                        percent = (int) (done * 100 / total);
                        final long downloaded = done;
                        final int progress = percent;
                        post(() -> listener.onProgress(downloaded, total, progress));
                    }
                }
                DownloadLog.logDownloadMessage("done " + tag + ", " + done + " bytes");
                return true;
            } finally {
                // Runs on success, on an exception and on an early false alike, so each attempt
                // closes its streams and its connection.
                StreamUtils.closeStream(input);
                StreamUtils.closeStream(output);
                connection.disconnect();
            }
        }
    }
}
