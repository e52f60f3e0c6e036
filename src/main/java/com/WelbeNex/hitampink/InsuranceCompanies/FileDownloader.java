package com.WelbeNex.hitampink.InsuranceCompanies;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.action.CANCEL";    // Action to initiate a cancel request



    public static final String ACTION_DOWNLOADING = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADING";    // Broadcast action raised when downloading has been started.
    public static final String ACTION_PROGRESS = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.PROGRESS";    // Broadcast action raised when download progress is updated.
    public static final String ACTION_DOWNLOADED = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.DOWNLOADED";    // Broadcast action raised when downloading has been completed.
    public static final String ACTION_CANCELLED = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.CANCELLED";    // Broadcast action raised when downloading has been cancelled.
    public static final String ACTION_ERROR = "com.WelbeNex.hitampink.InsuranceCompanies.FileDownloader.broadcast.ERROR";    // Broadcast action raised when there has been an error during the process of downloading.
    public static final String EXTRA_FROM_URI = "com.WelbeNex.hitampink.InsuranceCompanies.extra.FROM_URI";    // Extra containing the URI that identifies the download operation.
    public static final String EXTRA_TO_PATH = "com.WelbeNex.hitampink.InsuranceCompanies.extra.TO_PATH";    // Extra containing the path to where the downloaded file has been written to, e.g. {@link #ACTION_DOWNLOADING}, {@link #ACTION_DOWNLOADED}.
    public static final String EXTRA_PROGRESS_BYTES = "com.WelbeNex.hitampink.InsuranceCompanies.extra.PROGRESS_BYTES";    // Extra containing how many bytes of the total file have been downloaded, e.g. {@link #ACTION_PROGRESS}.
    public static final String EXTRA_TOTAL_BYTES = "com.WelbeNex.hitampink.InsuranceCompanies.extra.TOTAL_BYTES";    // Extra containing how many total bytes of the file to be downloaded, e.g. {@link #ACTION_PROGRESS}.
    // Extra containing an error message describing the error that occurred, e.g. {@link #ACTION_ERROR}.
    public static final String EXTRA_ERROR_MESSAGE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.ERROR_MESSAGE";
    public static final String EXTRA_TIMESTAMP = "com.WelbeNex.hitampink.InsuranceCompanies.extra.TIMESTAMP";    // Extra containing the time the download request was made.
    public static final String EXTRA_ACCEPT_HEADER = "com.WelbeNex.hitampink.InsuranceCompanies.extra.ACCEPT_HEADER";    // Extra containing the Accept header to send with the request.
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.WelbeNex.hitampink.InsuranceCompanies.extra.UNACCEPTABLE_MIME_TYPES";    // Extra containing the MIME types that must not be downloaded.
    public static final String EXTRA_OVERWRITE = "com.WelbeNex.hitampink.InsuranceCompanies.extra.OVERWRITE";    // Extra telling whether an existing file is overwritten.
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker thread stops sending progress after the service
        // is destroyed.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand; its queued copy must not replace the running
        // request's URI or be reported as a request without parameters.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // A cancel reaches only the request that runs when it comes.
        cancelled = false;
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Unless told otherwise, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File destination = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation wins over success: a file that was returned is still reported as
            // cancelled.
            if (cancelled)
                sendCancelled(fromUri, intent);
            else if (destination != null)
                sendDownloaded(fromUri, destination.getAbsolutePath(), intent);
        } else
            sendError(fromUri, getString(R.string.error_invalid_parameters), intent);
    }

    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent baseIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File destination = new File(toPath);
        if (destination.isDirectory()) {
            // When the target is a directory, the file name is guessed from the URL.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destination = new File(destination, filename);
        }

        // An existing file is returned untouched, so the caller still reports it as downloaded.
        if (!overwrite && destination.exists())
            return destination;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, one release frees the lock however many times it was
                // acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // If the lock cannot be acquired, the download goes ahead without it.
                    e.printStackTrace();
                }
            }
            sendDownloading(fromUri, destination.getAbsolutePath(), baseIntent);
            // The listener gets its own copy of the request intent to echo its extras back.
            progressListener = new DownloadProgressListener(fromUri, new Intent(baseIntent));
            DownloadEngine.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressListener);
            return destination;
        } catch (IOException e) {
            e.printStackTrace();
            sendError(fromUri, e.getMessage(), baseIntent);
        } finally {
            // The lock is released on success, on IOException and on any other exception.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread while onHandleIntent runs on the worker thread. The shared
        // fields fromUri, timestamp and cancelled are volatile so the worker sees a cancel.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String abortedUri = intent.getStringExtra(EXTRA_FROM_URI);
                long abortedTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A cancel is ignored only when both timestamps are set and it is older than the
                // running request. For example, a cancel stamped 100 does not stop a request
                // stamped 200. A zero timestamp on either side turns this check off.
                boolean valid = !(abortedTimestamp != 0 && timestamp != 0 && abortedTimestamp < timestamp);
                // A cancel with no URI stops whatever is running. An empty URI never matches
                // anything.
                if (abortedUri == null || (abortedUri.length() > 0 && abortedUri.equals(fromUri) && valid)) {
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    sendCancelled(fromUri, intent);
                }
            }
        }
        // Every intent, cancel requests included, is still passed on to the IntentService queue,
        // where onHandleIntent skips a cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    private void sendDownloading(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The caller's extras are copied first, so the service's own URI and path values override
        // any of the same name.
        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgress(String fromUri, long progressBytes, long totalBytes, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloaded(String fromUri, String toPath, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null)
            intent.putExtras(baseIntent);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String fromUri, String errorMessage, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null)
            intent.putExtras(baseIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Forwards engine progress as broadcasts and carries the per-download cancel flag.
     */
    private final class DownloadProgressListener implements DownloadEngine.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent intent;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int bufferSize() {
            // The chunk is 5% of the total size, but never less than 2 MiB. For example,
            // 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives 500,000, so
            // 2,097,152 is used. A total of 0 or unknown also gives 2 MiB.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled)
                sendProgress(fromUri, progressBytes, totalBytes, intent);
            return cancelled;
        }
    }
}
