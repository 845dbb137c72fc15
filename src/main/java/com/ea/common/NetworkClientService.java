/*
 * Runs an Android service that downloads files over HTTP with resume support, sends POST or GET
 * requests, and shows combined download progress in a notification. Clients talk to it through a
 * Messenger, and MessageHandler passes each message type to methods that queue work on a fixed
 * pool of four worker threads. Each URL's download state lives in the concurrent fileRequests map
 * as an immutable FileRequest snapshot, replaced only through fileRequestUpdate. Worker threads
 * update that map while a main-thread timer, once a second, drops cancelled entries, broadcasts
 * each URL's status and refreshes the notification. On destroy, progress is saved to
 * SharedPreferences and a restart alarm is set; the next initialization reloads the saved URLs and
 * starts them again.
 */
package com.ea.common;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One-time setup is guarded by the static staticContext field, so onCreate and onStartCommand may
 * both run without initializing twice; destroyService clears it again so the restarted service
 * initializes afresh.
 */
public class NetworkClientService extends Service
{

    //------------------------------------------------------------------------------------------------------------------------------

    static final class FileRequest
    {

        public enum State
        {
            /**
             * Normal flow is NotEnqueued, Enqueued, Connecting, Downloading, then Finished or
             * Failed. stopFileRequest can set Cancelling from any state, and Retrying is set after
             * a SocketException while trials remain, after a reload, or when a Failed request is
             * started again.
             */
            NotEnqueued, Enqueued, Connecting, Downloading, Cancelling, Retrying, Finished, Failed,
        }

        public final State state;
        /**
         * Content-Length of the current response, so it counts only the bytes of this connection
         * and not the bytes already on disk.
         */
        public final long expected;
        /**
         * Bytes written during the current connection; processConnectionTrial resets it to 0 each
         * time a transfer begins.
         */
        public final long received;
        /**
         * Size of the file already on disk when the current connection was opened, which is the
         * start of the Range request.
         */
        public final long offset;
        /**
         * Remaining connection attempts after socket errors; starts at
         * FILE_REQUEST_MAX_CONNECTION_TRIALS.
         */
        public final int trialsLeft;
        public final String filePath;
        public final String etag;
        /**
         * True while a worker holds the output file open; removeCancelled waits until this is
         * false before it drops a cancelled entry.
         */
        public final boolean fileIsOpen;
        /**
         * Size hint supplied by the client and used only for the notification totals;
         * updateNotification sets it back to 0 once the whole batch has finished or failed.
         */
        public final long notificationExpected;

        public FileRequest(State state, long expected, long received, long offset, int trialsLeft, String filePath, String etag, boolean fileIsOpen, long notificationExpected)
        {
            this.state = state;
            this.expected = expected;
            this.received = received;
            this.offset = offset;
            this.trialsLeft = trialsLeft;
            this.filePath = filePath;
            this.etag = etag;
            this.fileIsOpen = fileIsOpen;
            this.notificationExpected = notificationExpected;
        }

        public FileRequest()
        {
            // Default snapshot for a URL not in the map: not enqueued, zero sizes, full trial
            // count, empty path and ETag.
            this(State.NotEnqueued, 0, 0, 0, FILE_REQUEST_MAX_CONNECTION_TRIALS, "", "", false, 0);
        }

        /**
         * Each update method returns a new snapshot with one field changed, so a reader of the map
         * never sees a half-changed request. Chained calls build one combined snapshot that is
         * stored with a single put.
         */
        final FileRequest updateState(State newState)
        {
            return new FileRequest(newState, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateExpected(long newExpected)
        {
            return new FileRequest(this.state, newExpected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateReceived(long newReceived)
        {
            return new FileRequest(this.state, this.expected, newReceived, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateOffset(long newOffset)
        {
            return new FileRequest(this.state, this.expected, this.received, newOffset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateTrialsLeft(int newTrialsLeft)
        {
            return new FileRequest(this.state, this.expected, this.received, this.offset, newTrialsLeft, this.filePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateFilePath(String newFilePath)
        {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, newFilePath, this.etag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateEtag(String newEtag)
        {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, newEtag, this.fileIsOpen, this.notificationExpected);
        }

        final FileRequest updateFileIsOpen(boolean newFileIsOpen)
        {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, newFileIsOpen, this.notificationExpected);
        }

        final FileRequest updateNotificationExpected(long newNotificationExpected)
        {
            return new FileRequest(this.state, this.expected, this.received, this.offset, this.trialsLeft, this.filePath, this.etag, this.fileIsOpen, newNotificationExpected);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------

    static final class TotalProgress
    {

        /**
         * Aggregate over every request, built fresh by each call to fileRequestTotalProgress; the
         * progress fields are fractions from 0 to 1.
         */
        public long expected = 0;
        public long notificationExpected = 0;
        public long received = 0;
        public float progress = 0;
        public float notificationProgress = 0;
        public FileRequest.State state = FileRequest.State.NotEnqueued;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // App's interface

    public class MessageHandler extends android.os.Handler
    {

        /**
         * Every failure, such as a missing bundle array or a null replyTo, is caught and logged,
         * so a bad message is dropped and the handler keeps working.
         */
        public void handleMessage(Message msg)
        {
            try
            {
                Log.i(TAG, "MessageHandler handleMessage " + msg.what);

                // Bundle getters return null for missing arrays and 0 for a missing long, so each
                // case only reads the keys its message type needs.
                String[] _textData = msg.getData().getStringArray("_textData");
                byte[] _data = msg.getData().getByteArray("_data");
                long _longData = msg.getData().getLong("_longData");

                switch (msg.what)
                {
                    case MSG_HTTP_POST:
                    {
                        // _textData is the list of URLs tried in order and _data is the body; both
                        // GET and POST go to the shared worker pool.
                        sendHttpRequestAsync(_textData, _data, Method.POST);
                        break;
                    }
                    case MSG_HTTP_GET:
                    {
                        sendHttpRequestAsync(_textData, null, Method.GET);
                        break;
                    }
                    case MSG_GET_POST_SUCCESS:
                    {
                        Log.i(TAG, "MSG_GET_POST_SUCCESS data");
                        Message reply = Message.obtain();
                        // The reply holds only preferences whose key starts with "postSuccess_".
                        // The sender must set replyTo, and the cast assumes those values are
                        // Booleans, which is what setPostSuccess writes.
                        Map<String, ?> postList = getPostSuccess();
                        Bundle data = new Bundle();
                        for (String key : postList.keySet())
                        {
                            Log.i("", "MSG_GET_POST_SUCCESS key='" + key + "'");
                            if (!key.startsWith("postSuccess_"))
                            {
                                continue;
                            }
                            Boolean success = (Boolean) postList.get(key);
                            Log.i(TAG, "MSG_GET_POST_SUCCESS " + key + " " + success);
                            data.putBoolean(key, success);
                        }
                        reply.setData(data);
                        msg.replyTo.send(reply);
                        break;
                    }
                    case MSG_SET_POST_SUCCESS:
                    {
                        String key = _textData[0];
                        // Only a first byte equal to 1 means success; any other byte stores false.
                        boolean success = _data[0] == 1;
                        Log.i(TAG, "MSG_SET_POST_SUCCESS data '" + key + "' " + success);
                        setPostSuccess(key, success);
                        break;
                    }
                    case MSG_START_FILE_REQUEST:
                    {
                        String url = _textData[0];
                        String filePath = _textData[1];
                        // _longData carries the expected size hint; it is 0 when the sender did
                        // not set it.
                        startFileRequestAsync(url, filePath, _longData);
                        break;
                    }
                    case MSG_STOP_FILE_REQUEST:
                    {
                        String url = _textData[0];
                        // Only marks the request; the worker notices the Cancelling state between
                        // reads, and the timer later removes the entry.
                        stopFileRequest(url);
                        break;
                    }
                    case MSG_ENABLE_NOTIFICATION_UPDATES:
                    {
                        Log.i(TAG, "MSG_ENABLE_NOTIFICATION_UPDATES");
                        setNotificationUpdatesEnabled(true);
                        break;
                    }
                    case MSG_DISABLE_NOTIFICATION_UPDATES:
                    {
                        Log.i(TAG, "MSG_DISABLE_NOTIFICATION_UPDATES");
                        setNotificationUpdatesEnabled(false);
                        break;
                    }
                    case MSG_SET_STRINGS:
                    {
                        Log.i(TAG, "MSG_SET_STRINGS");
                        // Expects exactly four strings in this order; the progress format may use
                        // the placeholders %VALUE1%, %VALUE2% and %VALUE3%.
                        notificationProgressMessageFormat = _textData[0];
                        notificationDownloadingTitle = _textData[1];
                        notificationCompleteMessage = _textData[2];
                        notificationStoppedMessage = _textData[3];
                        break;
                    }
                    default:
                        Log.i(TAG, "Unknown message type " + msg.what);
                        // Unknown codes are logged and passed to the base Handler.
                        super.handleMessage(msg);
                }
            }
            catch (Throwable e)
            {
                Log.e(TAG, "MessageHandler handleMessage " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Binding returns this Messenger's binder, so all client requests arrive through
     * mMessageHandler.
     */
    private final Messenger mMessenger;
    private final MessageHandler mMessageHandler;
    // Message types
    public static final int MSG_HTTP_POST = 1;
    public static final int MSG_HTTP_GET = 2;
    public static final int MSG_GET_POST_SUCCESS = 3;
    public static final int MSG_SET_POST_SUCCESS = 4;
    public static final int MSG_START_FILE_REQUEST = 5;
    public static final int MSG_STOP_FILE_REQUEST = 6;
    public static final int MSG_ENABLE_NOTIFICATION_UPDATES = 7;
    public static final int MSG_DISABLE_NOTIFICATION_UPDATES = 8;
    public static final int MSG_SET_STRINGS = 9;

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    public static final int S3E_BACKGROUND_SAVE = 0;
    public static final String TAG = "NetworkClientService";
    // external states reported in status broadcasts
    public static final int FILE_REQUEST_NOT_ENQUEUED = 0;
    public static final int FILE_REQUEST_CONNECTING = 1;
    public static final int FILE_REQUEST_DOWNLOADING = 2;
    public static final int FILE_REQUEST_FINISHED = 3;
    public static final int FILE_REQUEST_FAILED = 4;
    public static final int HTTP_MULTIPLE_CHOICES = 300;
    /**
     * HTTP 416 from a ranged request is taken to mean the local file is already complete.
     */
    public static final int HTTP_REQUESTED_RANGE_NOT_SATISFIABLE = 416;
    public static final String FILE_REQUEST_STATUS_URL = "url";
    public static final String FILE_REQUEST_STATUS_STATE = "state";
    public static final String FILE_REQUEST_STATUS_EXPECTED = "expected";
    public static final String FILE_REQUEST_STATUS_RECEIVED = "received";
    public static final String FILE_REQUEST_STATUS_OFFSET = "offset";
    public static final String FILE_REQUEST_STATUS_ETAG = "etag";
    private static final String USER_AGENT = "NetworkClientService/1.0";
    /**
     * Intent action for the per-URL status broadcast sent on each timer tick.
     */
    public static final String ACTION_UPDATE_FILE_REQUEST_STATUS = "NetworkClientService_UpdateFileRequestStatus";
    /**
     * Used as both the connect and the read timeout, in milliseconds (30 s).
     */
    private static final int CONNECTION_TIMEOUT = 30000;
    /**
     * Period of the status timer in milliseconds.
     */
    private static final long FILE_REQUEST_UPDATE_STATUS_INTERVAL = 1000;
    private final int MAX_DOWNLOADING_WORKERS = 4;
    /**
     * Shared by downloads and plain HTTP requests. A download keeps its worker until all of its
     * trials end, so four running downloads hold up any request queued after them.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(MAX_DOWNLOADING_WORKERS);
    private final Map<String, FileRequest> fileRequests = new ConcurrentHashMap<String, FileRequest>();
    private final String PREFERENCES = "networkClientFileRequest";
    private final String PREFERENCES_URLS = "networkClientFileRequestURLS";
    /**
     * The same newline separates the URL list and the four fields inside each saved record.
     */
    private final String PREFERENCES_URLS_DATA_DELIMITER = "\n";
    private final String PREFERENCES_NOTIFICATION_UPDATES_ENABLED = "notificationUpdatesEnabled";
    private static final int FILE_REQUEST_MAX_CONNECTION_TRIALS = 3;
    private static final int FILE_REQUEST_BUFFER_SIZE = 8192;
    /**
     * Captured when the class is loaded, so isMainThread assumes the class is first loaded on the
     * main thread.
     */
    private static final long mainThreadId = Thread.currentThread().getId();
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    public static final int NOTIFICATION_ID = 12344322;
    /**
     * Static so that the static setNotificationUpdatesEnabled and hideNotification can use these
     * without an instance.
     */
    private static volatile boolean notificationUpdatesEnabled = true;
    private static volatile Context staticContext = null;
    private static volatile boolean notificationIsVisible = false;
    /**
     * %VALUE1% is received MB, %VALUE2% is expected MB and %VALUE3% is the whole percent; the
     * trailing %% keeps one literal percent sign after the number is substituted.
     */
    private volatile String notificationProgressMessageFormat = "%VALUE1% / %VALUE2% MB (%VALUE3%%)";
    private volatile String notificationDownloadingTitle = "Downloading...";
    private volatile String notificationCompleteMessage = "Download complete";
    private volatile String notificationStoppedMessage = "Download failed";
    /**
     * Created on first use by buildNotification and reused for every later update.
     */
    private volatile NotificationCompat.Builder notificationBuilder = null;
    private volatile NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();

    private enum Method
    {

        POST, GET
    }

    public NetworkClientService()
    {
        // A Handler built without a Looper binds to the constructing thread's looper, so messages
        // are handled on that thread.
        mMessageHandler = new MessageHandler();
        mMessenger = new Messenger(mMessageHandler);
    }

    /**
     * Disabling also removes any notification on screen right away. Enabling shows nothing by
     * itself; the next timer tick draws the notification.
     */
    public static void setNotificationUpdatesEnabled(boolean enabled)
    {
        try
        {
            if (notificationUpdatesEnabled != enabled)
            {
                Log.i(TAG, "setNotificationUpdatesEnabled " + enabled);
                notificationUpdatesEnabled = enabled;
            }
            if (!enabled)
            {
                hideNotification();
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "setNotificationUpdatesEnabled", e);
        }
    }

    /**
     * Cancelling and Retrying are reported as downloading, and Enqueued as connecting, so clients
     * see only five codes.
     */
    private int internalToExternalState(FileRequest.State state)
    {
        switch (state)
        {
            case NotEnqueued:
                return FILE_REQUEST_NOT_ENQUEUED;
            case Enqueued:
            case Connecting:
                return FILE_REQUEST_CONNECTING;
            case Downloading:
            case Cancelling:
            case Retrying:
                return FILE_REQUEST_DOWNLOADING;
            case Finished:
                return FILE_REQUEST_FINISHED;
            case Failed:
                return FILE_REQUEST_FAILED;
            default:
                throw new IllegalStateException();
        }
    }

    private final FileRequest fileRequest(String url)
    {
        // if the request does not exist here - simply create an object. It means "default values"
        FileRequest f = fileRequests.get(url);
        // The default object is returned but not inserted, so an unknown or removed URL reads as
        // NotEnqueued with the full trial count.
        return f == null ? new FileRequest() : f;
    }

    private void fileRequestUpdate(String url, FileRequest updated)
    {
        FileRequest old = fileRequest(url);
        fileRequests.put(url, updated);
        // The snapshot is always stored; the rest runs only when the state actually changes.
        if (old.state == updated.state)
        {
            return;
        }
        Log.i(TAG, "FileRequest changing state => " + updated.state);
        // auto enable notifications
        if (notificationUpdatesEnabled == false && (updated.state == FileRequest.State.Finished || updated.state == FileRequest.State.Failed))
        {
            TotalProgress total = fileRequestTotalProgress();
            if (total.state == FileRequest.State.Finished || total.state == FileRequest.State.Failed)
            {
                Log.i(TAG, "max progress was reached but notifications are disabled; enabling notifications");
                setNotificationUpdatesEnabled(true);
            }
        }
    }

    private void fileRequestUpdateState(String url, FileRequest.State state)
    {
        fileRequestUpdate(url, fileRequest(url).updateState(state));
    }

    private void fileRequestUpdateExpected(String url, long expected)
    {
        fileRequestUpdate(url, fileRequest(url).updateExpected(expected));
    }

    private synchronized void fileRequestUpdateReceived(String url, long received)
    {
        fileRequestUpdate(url, fileRequest(url).updateReceived(received));
    }

    private void fileRequestUpdateTrialsLeft(String url, int newTrialsLeft)
    {
        fileRequestUpdate(url, fileRequest(url).updateTrialsLeft(newTrialsLeft));
    }

    /**
     * Stores the decremented count and reports whether attempts remain. Starting from 3, the first
     * two socket errors give 2 and 1 (retry), and the third gives 0 (fail), so a request gets
     * three attempts in all.
     */
    private boolean fileRequestDecrementAndGetTrialsLeftAvailable(String url)
    {
        FileRequest req = fileRequest(url);
        int trialsLeft = req.trialsLeft - 1;
        fileRequestUpdate(url, req.updateTrialsLeft(trialsLeft));
        return trialsLeft > 0;
    }

    private void fileRequestUpdateFilePath(String url, String newFilePath)
    {
        fileRequestUpdate(url, fileRequest(url).updateFilePath(newFilePath));
    }

    private void fileRequestUpdateFileIsOpen(String url, boolean newFileIsOpen)
    {
        fileRequestUpdate(url, fileRequest(url).updateFileIsOpen(newFileIsOpen));
    }

    private void fileRequestUpdateNotificationExpected(String url, long newNotificationExpected)
    {
        fileRequestUpdate(url, fileRequest(url).updateNotificationExpected(newNotificationExpected));
    }

    private boolean isFileRequestCancelling(String url)
    {
        return fileRequest(url).state == FileRequest.State.Cancelling;
    }

    private boolean isFileRequestRetrying(String url)
    {
        return fileRequest(url).state == FileRequest.State.Retrying;
    }

    /**
     * Loop condition for startFileRequest: a trial that leaves the state Retrying makes the worker
     * connect again.
     */
    private boolean isFileRequestShouldConnect(String url)
    {
        FileRequest f = fileRequest(url);
        return f.state == FileRequest.State.Enqueued || f.state == FileRequest.State.Retrying;
    }

    private void fileRequestRemove(String url)
    {
        Log.i(TAG, "FileRequest removing " + url);
        fileRequests.remove(url);
    }

    /**
     * Example: A is Finished with expected 100, received 100 and hint 100; B is Downloading with
     * expected 300, received 50 and hint 400. Totals are expected 400, notificationExpected 500
     * and received 150, so the state is Downloading, progress 0.375 and notificationProgress 0.3.
     * On an exception the partly filled total is returned.
     */
    private final TotalProgress fileRequestTotalProgress()
    {
        TotalProgress total = new TotalProgress();
        try
        {
            int requestsNumber = fileRequests.size();
            if (requestsNumber > 0)
            {
                int finished = 0;
                int failed = 0;
                for (String url : fileRequests.keySet())
                {
                    FileRequest f = fileRequests.get(url);
                    total.expected += f.expected;
                    total.notificationExpected += f.notificationExpected;
                    if (f.state == FileRequest.State.Finished)
                    {
                        ++finished;
                        total.received += f.received;
                    }
                    else if (f.state == FileRequest.State.Failed)
                    {
                        ++failed;
                        // a failed request counts as fully received
                        total.received += f.expected;
                    }
                    else
                    {
                        total.received += f.received;
                    }
                }
                // cap how much we "received"
                total.received = Math.min(total.received, total.notificationExpected);
                // The batch is done only when every request is Finished or Failed, and a single
                // failure makes the whole batch Failed.
                if (finished + failed >= requestsNumber)
                {
                    if (failed > 0)
                    {
                        total.state = FileRequest.State.Failed;
                    }
                    else
                    {
                        total.state = FileRequest.State.Finished;
                    }
                }
                else
                {
                    total.state = FileRequest.State.Downloading;
                }
                // With nothing expected, progress is reported as complete rather than dividing by
                // zero.
                if (total.expected <= 0)
                {
                    total.progress = 1;
                }
                else
                {
                    total.progress = (float) total.received / total.expected;
                    total.progress = Math.min(total.progress, 1);
                }
                if (total.notificationExpected <= 0)
                {
                    total.notificationProgress = 1;
                }
                else
                {
                    total.notificationProgress = (float) total.received / total.notificationExpected;
                    total.notificationProgress = Math.min(total.notificationProgress, 1);
                }
                Log.d(TAG, String.format("fileRequestTotalProgress finished=%d failed=%d requestsNumber=%d", finished, failed, requestsNumber));
            }
            else
            {
                total.state = FileRequest.State.NotEnqueued;
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "fileRequestCalcProgress", e);
        }
        return total;
    }

    /**
     * Each URL gets a record of hint, bytes on disk, completed flag and file path. Example: hint
     * 5000, offset 1000, received 2000 while Downloading gives "5000\n3000\n0\n/path". The list of
     * URLs is stored under its own key.
     */
    private void fileRequestSaveProgress()
    {
        Log.i(TAG, "fileRequestSaveProgress");
        try
        {
            SharedPreferences pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            Set<String> urls = fileRequests.keySet();
            Log.i(TAG, "fileRequestSaveProgress urls.size=" + urls.size());
            StringBuilder urlsString = new StringBuilder();
            for (String url : urls)
            {
                Log.i(TAG, "fileRequestSaveProgress url=" + url);
                urlsString.append(url).append(PREFERENCES_URLS_DATA_DELIMITER);
                FileRequest f = fileRequest(url);
                long expected = f.notificationExpected;
                long receivedTotal = f.received + f.offset;
                int completed = f.state == FileRequest.State.Finished ? 1 : 0;
                String str = String.format("%d%s%d%s%d%s%s", expected, PREFERENCES_URLS_DATA_DELIMITER, receivedTotal, PREFERENCES_URLS_DATA_DELIMITER, completed, PREFERENCES_URLS_DATA_DELIMITER, f.filePath);
                editor.putString(url, str);
            }
            // commit writes synchronously, which matters because destroyService is followed by
            // killing the process.
            editor.putBoolean(PREFERENCES_NOTIFICATION_UPDATES_ENABLED, notificationUpdatesEnabled).putString(PREFERENCES_URLS, urlsString.toString()).commit();
            Log.i(TAG, "fileRequestSaveProgress done");
        }
        catch (Throwable e)
        {
            Log.e(TAG, "fileRequestSaveProgress", e);
        }
    }

    /**
     * Reloads each saved record and starts it again, then deletes every saved key so that later
     * loads do not repeat the same requests. A record marked completed is stored as Finished;
     * startFileRequestAsync then rejects it and starts no worker, so it simply stays Finished.
     */
    private void fileRequestLoadProgress()
    {
        Log.i(TAG, "fileRequestLoadProgress");
        try
        {
            SharedPreferences pref = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
            // With nothing saved, splitting "" gives one empty key, which has no record and is
            // skipped.
            String[] urls = pref.getString(PREFERENCES_URLS, "").split(PREFERENCES_URLS_DATA_DELIMITER);
            // This local shadows the static field and is applied through
            // setNotificationUpdatesEnabled, so disabling also hides any notification.
            boolean notificationUpdatesEnabled = pref.getBoolean(PREFERENCES_NOTIFICATION_UPDATES_ENABLED, true);
            Log.i(TAG, "loaded updatesEnabled=" + notificationUpdatesEnabled);
            setNotificationUpdatesEnabled(notificationUpdatesEnabled);
            for (String url : urls)
            {
                try
                {
                    String str = pref.getString(url, null);
                    if (str != null)
                    {
                        String[] split = str.split(PREFERENCES_URLS_DATA_DELIMITER);
                        long expected = Long.parseLong(split[0]);
                        long receivedTotal = Long.parseLong(split[1]);
                        // requests not marked as completed are retried
                        boolean retry = Integer.parseInt(split[2]) != 1;
                        FileRequest.State state = retry ? FileRequest.State.Retrying : FileRequest.State.Finished;
                        String filePath = split[3];
                        // The saved hint becomes expected and the saved byte count becomes offset;
                        // processConnectionTrial later measures the real file size for the Range
                        // header anyway.
                        fileRequestUpdate(url, fileRequest(url).updateState(state).updateExpected(expected).updateOffset(receivedTotal));
                        startFileRequestAsync(url, filePath, expected);
                    }
                }
                catch (Throwable e)
                {
                    // A malformed record is skipped without stopping the others.
                    Log.e(TAG, "fileRequestLoadProgress", e);
                }
            }
            Log.i(TAG, "fileRequestLoadProgress loaded; removing old data");
            // Removal uses the same URL list that was loaded, including records that failed to
            // parse.
            SharedPreferences.Editor editor = getSharedPreferences(PREFERENCES, MODE_PRIVATE).edit();
            for (String url : urls)
            {
                editor.remove(url);
            }
            editor.remove(PREFERENCES_URLS).remove(PREFERENCES_NOTIFICATION_UPDATES_ENABLED).commit();
            Log.i(TAG, "fileRequestLoadProgress done");
        }
        catch (Throwable e)
        {
            Log.e(TAG, "fileRequestLoadProgress", e);
        }
    }

    private boolean isMainThread()
    {
        return Thread.currentThread().getId() == mainThreadId;
    }

    /**
     * Example: received 3145728, notificationExpected 10485760 and notificationProgress 0.3 give
     * "3.0 / 10.0 MB (30%)". The percent is truncated, not rounded.
     */
    private String formattedProgress(TotalProgress progress)
    {
        float percents = progress.notificationProgress * 100.0f;
        String percentsString = String.format("%d", (int) percents);
        return notificationProgressMessageFormat.replaceFirst("%VALUE1%", bytesToMbString(progress.received)).replaceFirst("%VALUE2%", bytesToMbString(progress.notificationExpected)).replaceFirst("%VALUE3%", percentsString);
    }

    private final String floatToString(float value)
    {
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.1f", value);
    }

    private String bytesToMbString(long bytes)
    {
        return floatToString(bytesToMb(bytes));
    }

    private float bytesToMb(long bytes)
    {
        // Divides by 1024 twice, so one MB here is 1048576 bytes.
        return (float) bytes / 1024.0f / 1024.0f;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // lifecycle

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Log.i(TAG, "onStartCommand " + flags + " " + startId);
        maybeInitialize();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onCreate()
    {
        Log.i(TAG, "onCreate");
        super.onCreate();
        maybeInitialize();
    }

    private void maybeInitialize()
    {
        try
        {
            // Order matters: the builder exists before any notification is posted, and saved
            // requests are loaded before the first timer tick broadcasts their status.
            if (staticContext == null)
            {
                Log.i(TAG, "initializing");
                staticContext = this;
                buildNotification("", "");
                fileRequestLoadProgress();
                startStatusTimer();
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "maybeInitialize", t);
        }
    }

    /**
     * Runs on the main thread and reposts itself every second. The repost sits outside the try, so
     * a failing tick does not stop the timer. Cancelled entries are removed here because
     * removeCancelled accepts only the main thread.
     */
    private Runnable statusRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                NetworkClientService.this.removeAllCancelled();
                for (String url : fileRequests.keySet())
                {
                    NetworkClientService.this.updateStatus(url);
                }
                NetworkClientService.this.updateNotification();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "statusTimerUpdate failed", t);
            }
            mainThreadHandler.postDelayed(statusRunnable, FILE_REQUEST_UPDATE_STATUS_INTERVAL);
        }
    };

    private void startStatusTimer()
    {
        Log.i(TAG, "startStatusTimer");
        // The first tick runs as soon as the main looper processes it, and each tick schedules the
        // next.
        runOnMainThread(statusRunnable);
    }

    private void stopStatusTimer()
    {
        Log.i(TAG, "stopStatusTimer");
        // Removes the pending tick; since the runnable only reposts itself when it runs, this
        // stops the timer.
        cancelOnMainThread(statusRunnable);
    }

    /**
     * The executor null check makes this run once even though both onDestroy and onTaskRemoved
     * call it. Progress is saved before the requests are marked Cancelling, so the saved records
     * still show the states they had while running.
     */
    private void destroyService()
    {
        Log.i(TAG, "destroy");
        try
        {
            final ExecutorService localExecutor = executor;
            if (localExecutor != null)
            {
                stopStatusTimer();
                fileRequestSaveProgress();
                for (String url : fileRequests.keySet())
                {
                    // Marking every request Cancelling makes copyStream stop after its current
                    // read, and queued download tasks return without connecting.
                    stopFileRequest(url);
                }
                Log.i(TAG, "waiting for executor termination...");
                localExecutor.shutdown();
                // Spins until every worker task, including queued HTTP requests, has returned.
                while (!localExecutor.isTerminated())
                {
                }
                executor = null;
                fileRequests.clear();
                staticContext = null;
                // Scheduled before the process is killed so that the alarm brings the service back
                // and the saved requests get reloaded.
                scheduleServiceRestart();
                System.gc();
                Log.i(TAG, "destroy is done!");
            }
        }
        catch (Throwable e)
        {
            Log.e(TAG, "destroy " + e.getMessage());
        }
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");
        destroyService();
        super.onDestroy();
        // Runs after cleanup so that saved progress and the restart alarm are already in place
        // when the process ends.
        suicide();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        Log.i(TAG, "onTaskRemoved");
        destroyService();
        super.onTaskRemoved(rootIntent);
        suicide();
    }

    private void scheduleServiceRestart()
    {
        Log.i(TAG, "scheduleServiceRestart");
        try
        {
            PendingIntent pendingIntent;
            {
                Intent intent = new Intent(getApplicationContext(), this.getClass());
                intent.setPackage(getPackageName());
                pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, PendingIntent.FLAG_ONE_SHOT);
            }
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // Fires 2000 ms later on the elapsed-time clock; ELAPSED_REALTIME does not wake a
            // sleeping device, and FLAG_ONE_SHOT lets the PendingIntent be used once.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, pendingIntent);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "scheduleServiceRestart", e);
        }
    }

    private void suicide()
    {
        Log.i(TAG, "committing suicide of the service...");
        stopSelf();
        Log.i(TAG, "killing the process");
        // Killing the process ends every component in it, not just this service.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // FILE REQUESTS
    //------------------------------------------------------------------------------------------------------------------------------

    private HttpURLConnection createConnection(final String url, byte[] data, Method method, long offset) throws MalformedURLException, ProtocolException, IOException
    {
        // Builds an unopened connection with timeouts, a User-Agent and no caching. A positive
        // offset adds an open-ended Range header; for example, offset 1000 gives "bytes=1000-",
        // asking for everything from byte 1000. For POST with a body, writing the output stream
        // here already opens the connection and sends the body.
        Log.i(TAG, "createConnection 1: offset=" + offset + " " + url);

        URL u = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) u.openConnection();
        // HttpURLConnection follows redirects only within the same protocol.
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(CONNECTION_TIMEOUT);
        connection.addRequestProperty("User-Agent", USER_AGENT);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        if (offset > 0)
        {
            // resume from the bytes already on disk
            String range = "bytes=" + offset + "-";
            Log.i(TAG, "createConnection range='" + range + "'");
            connection.setRequestProperty("Range", range);
        }
        Log.i(TAG, "createConnection 2");
        connection.setRequestMethod(method.name());
        if (method == Method.POST)
        {
            Log.i(TAG, "createConnection 3");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            if (data != null)
            {
                Log.i(TAG, "createConnection 4");
                connection.setDoOutput(true);
                connection.getOutputStream().write(data);
            }
            else
            {
                Log.i(TAG, "createConnection 5 data=null");
            }
        }
        return connection;
    }

    //------------------------------------------------------------------------------------------------------------------------------
    private void startFileRequestAsync(final String url, final String filePath, final long expected)
    {
        // Accepts a start only from NotEnqueued (becomes Enqueued), Failed (trials reset, becomes
        // Retrying) or Retrying (kept). Any other state throws, which the catch logs, so a second
        // start of a running download is dropped.
        try
        {
            Log.i(TAG, String.format("startFileRequestAsync expected=%d %s", expected, url));
            // the user tries to download where downloading is being canceled
            if (fileRequest(url).state == FileRequest.State.Cancelling)
            {
                Log.i(TAG, "startFileRequestAsync: removing cancelled request first");
                removeCancelled(url);
            }
            //this will update expected for the progress calculations only. the total might be unknown
            fileRequestUpdateNotificationExpected(url, expected);
            FileRequest f = fileRequest(url);
            if (f.state == FileRequest.State.Retrying)
            {
                // this may happen when the service is destroyed and these requests are "reloaded" and requested again
                Log.i(TAG, "retrying after service restart");
            }
            else if (f.state == FileRequest.State.NotEnqueued)
            {
                fileRequestUpdateState(url, FileRequest.State.Enqueued);
            }
            else if (f.state == FileRequest.State.Failed)
            {
                Log.i(TAG, "the last time download has failed but the request was not removed (the game process was probably restarted); retrying to download");
                fileRequestUpdate(url, fileRequest(url).updateTrialsLeft(FILE_REQUEST_MAX_CONNECTION_TRIALS).updateState(FileRequest.State.Retrying));
            }
            else
            {
                throw new Exception("Already Enqueued; state=" + f.state);
            }
            // The path is stored before the task is queued, because the worker reads it from the
            // snapshot.
            fileRequestUpdateFilePath(url, filePath);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // The state is checked again on the worker because stopFileRequest may have
                    // run while the task waited in the queue.
                    FileRequest fr = fileRequest(url);
                    if (fr.state == FileRequest.State.Cancelling)
                    {
                        Log.i(TAG, String.format("startFileRequestAsync: Cancelling (service is shutting downing?) %s", url));
                    }
                    else if (fr.state != FileRequest.State.Enqueued && fr.state != FileRequest.State.Retrying)
                    {
                        Log.e(TAG, "Wrong state: " + fr.state + ", when it should be Enqueued");
                    }
                    else
                    {
                        //check whether we have .expected. this is valid for redownload
                        if (fr.expected == 0 && expected > 0)
                        {
                            Log.i(TAG, String.format("using expected from native: %d (offset=%d) for %s", expected, fr.offset, url));
                            fileRequestUpdate(url, fileRequest(url).updateExpected(expected).updateNotificationExpected(expected));
                        }
                        NetworkClientService.this.startFileRequest(url);
                    }
                }
            });
        }
        catch (Throwable e)
        {
            Log.e(TAG, "startFileRequestAsync", e);
        }
    }
    //------------------------------------------------------------------------------------------------------------------------------
    // Optimistic cancelling

    private synchronized void stopFileRequest(String url)
    {
        fileRequestUpdateState(url, FileRequest.State.Cancelling);
    }
    //------------------------------------------------------------------------------------------------------------------------------
    // Background thread

    private void startFileRequest(final String url)
    {
        Log.i(TAG, String.format("startFileRequest %s", url));
        // Each trial either moves the state elsewhere or leaves it Retrying after a recoverable
        // socket error, which makes this loop connect again.
        while (isFileRequestShouldConnect(url))
        {
            processConnectionTrial(url);
        }
        Log.i(TAG, String.format("startFileRequest done with '%s'", url));
    }

    /**
     * Opens the file in append mode and uses its current size as the resume offset. Example: with
     * 1000 bytes on disk, a server that honours ranges replies 206 with Content-Length 4000, so
     * expected is 4000, offset 1000, received counts up to 4000, and the file ends at 5000 bytes.
     */
    private void processConnectionTrial(final String url)
    {
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection connection = null;
        FileRequest.State finishState = FileRequest.State.NotEnqueued;
        try
        {
            // Set before any file work so that removeCancelled cannot drop the entry while this
            // worker holds the file; finalizeFileRequest clears it.
            fileRequestUpdateFileIsOpen(url, true);
            String filePath = fileRequest(url).filePath;
            final File directory = new File(filePath).getParentFile();
            // getParentFile returns null for a path with no directory, and the resulting exception
            // takes the generic branch, failing the request.
            directory.mkdirs();
            out = new FileOutputStream(filePath, true);
            long existingFileSize = out.getChannel().size();
            // requests reloaded after a service restart keep the Retrying state
            if (!isFileRequestRetrying(url))
            {
                // Requests in Retrying keep that state through the connection attempt, so another
                // socket error can still return them to the loop.
                fileRequestUpdateState(url, FileRequest.State.Connecting);
            }
            connection = createConnection(url, null, Method.GET, existingFileSize);
            int responseCode = connection.getResponseCode();
            Log.i(TAG, String.format("processConnectionTrial responseCode=%d filePath='%s' '%s'", responseCode, filePath, url));
            if (responseCode >= HttpURLConnection.HTTP_OK && responseCode < HTTP_MULTIPLE_CHOICES)
            {
                String etag = "";
                long expected = 0;
                try
                {
                    // A missing header makes parseLong throw, which is logged, and expected stays
                    // 0.
                    expected = Long.parseLong(connection.getHeaderField("Content-Length"));
                }
                catch (Throwable t)
                {
                    Log.e(TAG, String.format("processConnectionTrial '%s'", url), t);
                }
                try
                {
                    // getHeaderField returns null when the server sends no ETag, and that null is
                    // stored and broadcast.
                    etag = connection.getHeaderField("ETag");
                    Log.i(TAG, String.format("processConnectionTrial ETag='%s' '%s'", etag, url));
                }
                catch (Throwable t)
                {
                    Log.e(TAG, String.format("processConnectionTrial '%s'", url), t);
                }
                // A fresh 200 without Content-Length falls back to the client's hint, so the
                // length check after copying has something to compare against.
                if (responseCode == HttpURLConnection.HTTP_OK && existingFileSize == 0 && expected == 0)
                {
                    Log.e(TAG, String.format("weird server answer for '%s' - no Content-Length?", url));
                    expected = fileRequest(url).notificationExpected;
                    if (expected == 0)
                    {
                        Log.e(TAG, String.format("game server returns expected = 0 for '%s'", url));
                    }
                }
                // We can't distinguish between server errors and already downloaded.
                if (responseCode == HttpURLConnection.HTTP_OK && existingFileSize > 0 && expected == existingFileSize)
                {
                    Log.i(TAG, String.format("processConnectionTrial: HTTP_OK && contentLength(%d) == offset(%d) => already downloaded? %s", expected, existingFileSize, url));
                    finishState = FileRequest.State.Finished;
                }
                else
                {
                    if (responseCode == HttpURLConnection.HTTP_OK && existingFileSize > 0)
                    {
                        // the server ignored the range and sends the whole file: start it anew
                        out.getChannel().truncate(0);
                        existingFileSize = 0;
                    }
                    // One combined snapshot; received restarts at 0 because it counts only this
                    // connection's bytes.
                    fileRequestUpdate(url, fileRequest(url).updateExpected(expected).updateReceived(0).updateOffset(existingFileSize).updateState(FileRequest.State.Downloading).updateEtag(etag));
                    if (fileRequest(url).state != FileRequest.State.Failed)
                    {
                        in = connection.getInputStream();
                        FileRequest.State newFinishState = processFileRequestDownload(url, in, out);
                        // A Cancelling result leaves finishState at NotEnqueued, so
                        // finalizeFileRequest keeps the Cancelling state for the timer to remove.
                        if (newFinishState == FileRequest.State.Finished || newFinishState == FileRequest.State.Failed)
                        {
                            finishState = newFinishState;
                            Log.i(TAG, String.format("processConnectionTrial: newFinishState=%s etag=%s", finishState, etag));
                        }
                    }
                }
            }
            else if (responseCode == HTTP_REQUESTED_RANGE_NOT_SATISFIABLE)
            {
                Log.i(TAG, "processConnectionTrial: REQUESTED_RANGE_NOT_SATISFIABLE => already downloaded?");
                finishState = FileRequest.State.Finished;
            }
            else
            {
                // Any other status fails at once, without using the remaining trials.
                Log.e(TAG, "processConnectionTrial failed: http response " + responseCode);
                finishState = FileRequest.State.Failed;
            }
        }
        catch (SocketException se)
        {
            Log.e(TAG, "processConnectionTrial SocketException", se);
            // the connection was interrupted; retry while trials are left
            finishState = FileRequest.State.NotEnqueued;
            if (fileRequestDecrementAndGetTrialsLeftAvailable(url))
            {
                // Retrying keeps the worker loop going, and finishState NotEnqueued keeps
                // finalizeFileRequest from overwriting it.
                fileRequestUpdateState(url, FileRequest.State.Retrying);
            }
            else
            {
                finishState = FileRequest.State.Failed;
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "processConnectionTrial Throwable", t);
            // Any other error uses up all trials and fails the request.
            fileRequestUpdate(url, fileRequest(url).updateTrialsLeft(0));
            finishState = FileRequest.State.Failed;
        }
        finally
        {
            // Files are closed and the connection dropped before fileIsOpen is cleared, so a
            // cancelled entry is removed only after its file is closed.
            closeFiles(in, out);
            closeConnection(connection);
            finalizeFileRequest(url, finishState);
        }
    }

    private void closeFiles(InputStream in, FileOutputStream out)
    {
        // flush and sync push the bytes to disk, so the size measured on the next resume matches
        // what was written.
        if (out != null)
        {
            try
            {
                out.flush();
                out.getFD().sync();
                out.close();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "closeFiles out.close", t);
            }
        }
        if (in != null)
        {
            try
            {
                in.close();
            }
            catch (Throwable t)
            {
                Log.e(TAG, "closeFiles in.close", t);
            }
        }
    }

    private void closeConnection(HttpURLConnection connection)
    {
        try
        {
            // connection is null when createConnection threw; the resulting exception is caught
            // and logged.
            connection.disconnect();
        }
        catch (Throwable t)
        {
            Log.e(TAG, "closeConnection disconnect", t);
        }
    }

    private void finalizeFileRequest(String url, FileRequest.State finishState)
    {
        try
        {
            fileRequestUpdateFileIsOpen(url, false);
            // Only terminal states are written; NotEnqueued means leave the current state as it
            // is, such as Retrying or Cancelling.
            boolean finished = finishState == FileRequest.State.Finished || finishState == FileRequest.State.Failed;
            Log.i(TAG, "finalizeFileRequest finished=" + finished + " finishState=" + finishState);
            if (finished)
            {
                fileRequestUpdateState(url, finishState);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "finalizeFileRequest finishState=" + finishState, t);
        }
    }

    /**
     * Success means the bytes copied on this connection equal this response's Content-Length.
     * Example: a 206 with Content-Length 4000 followed by 4000 copied bytes gives Finished; a
     * stream that ends at 3500 gives Failed without a retry.
     */
    private FileRequest.State processFileRequestDownload(String url, InputStream in, FileOutputStream out) throws IOException
    {
        // Write bytes
        int writtenLen = copyStream(url, in, out);
        FileRequest f = fileRequest(url);
        // state changed during the copying ?
        FileRequest.State finishState;
        // A cancel seen after copying wins over the length check, leaving the partial file for a
        // later resume.
        if (f.state == FileRequest.State.Cancelling)
        {
            finishState = FileRequest.State.Cancelling;
        }
        else
        {
            if (writtenLen == f.expected)
            {
                Log.i(TAG, "startFileRequest completed; writtenLen=" + writtenLen);
                finishState = FileRequest.State.Finished;
            }
            else
            {
                Log.i(TAG, "startFileRequest failed; writtenLen=" + writtenLen + " expected=" + f.expected);
                finishState = FileRequest.State.Failed;
            }
        }
        return finishState;
    }

    /**
     * Cancellation is checked before each read of up to 8192 bytes, so a cancel takes effect once
     * the current read returns or times out. received is updated after every chunk so the timer
     * can broadcast live progress.
     */
    private int copyStream(String url, InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[FILE_REQUEST_BUFFER_SIZE];
        int writtenLen = 0;
        int bytesRead = 0;
        while (!isFileRequestCancelling(url) && (bytesRead = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, bytesRead);
            writtenLen += bytesRead;
            fileRequestUpdateReceived(url, writtenLen);
        }
        return writtenLen;
    }
    //------------------------------------------------------------------------------------------------------------------------------
    // status updates

    private void updateStatus(String url)
    {
        try
        {
            FileRequest f = fileRequest(url);
            // expected and received count only the current connection, so a receiver finds the
            // bytes on disk as offset plus received.
            Intent intent = new Intent(ACTION_UPDATE_FILE_REQUEST_STATUS).putExtra(FILE_REQUEST_STATUS_URL, url).putExtra(FILE_REQUEST_STATUS_STATE, internalToExternalState(f.state)).putExtra(FILE_REQUEST_STATUS_EXPECTED, f.expected).putExtra(FILE_REQUEST_STATUS_RECEIVED, f.received).putExtra(FILE_REQUEST_STATUS_OFFSET, f.offset).putExtra(FILE_REQUEST_STATUS_ETAG, f.etag);
            sendBroadcast(intent);
        }
        catch (Throwable e)
        {
            Log.e(TAG, "updateStatus", e);
        }
    }

    private void removeAllCancelled()
    {
        for (String url : fileRequests.keySet())
        {
            removeCancelled(url);
        }
    }

    private void removeCancelled(String url)
    {
        // Only the main thread may remove entries; the status timer calls this from there on every
        // tick.
        if (!isMainThread())
        {
            throw new IllegalThreadStateException("removeCancelled: should be called from the main thread!");
        }
        FileRequest f = fileRequest(url);
        // A cancelled entry whose file is still open stays until a later tick, after the worker
        // has closed the file.
        if (!f.fileIsOpen && f.state == FileRequest.State.Cancelling)
        {
            Log.i(TAG, "removeCancelled: removing " + url);
            fileRequestRemove(url);
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------
    // POST / GET requests
    //------------------------------------------------------------------------------------------------------------------------------

    private void sendHttpRequest(String[] urls, byte[] data, Method method)
    {
        // Tries the URLs in order until one returns 200, then records success under postSuccess_0;
        // when every URL fails nothing is written. The first three entries are logged before the
        // loop, so urls needs at least three elements. The response body is read and discarded.
        Log.i(TAG, "sendHttpRequest url 1 :" + urls[0]);
        Log.i(TAG, "sendHttpRequest url 2 :" + urls[1]);
        Log.i(TAG, "sendHttpRequest url 3 :" + urls[2]);
        int status = 0;
        for (int i = 0; i < urls.length; ++i)
        {
			HttpURLConnection connection = null;
			try
			{
				// For POST, the body is sent inside createConnection, before connect is called.
				connection = createConnection(urls[i], data, method, 0);
				Log.i(TAG, "sendHttpRequest 6");
				connection.connect();
				Log.i(TAG, "sendHttpRequest 7");

				status = connection.getResponseCode();
				Log.i(TAG, "sendHttpRequest 8 status=" + status);
				// getInputStream throws for error statuses; this is caught and logged, and the
				// status already read is still checked below.
				BufferedReader in = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
				while ((inputLine = in.readLine()) != null)
				{
					response.append(inputLine);
				}
				in.close();
			}
			catch (Throwable e)
			{
				Log.e(TAG, "sendHttpRequest: " + e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (connection != null)
				{
					try
					{
						connection.disconnect();
					}
					catch (Throwable t)
					{
						Log.e(TAG, "sendHttpRequest", t);
					}
				}
			}
            // The same key is written whichever URL succeeded.
            if (status == HttpURLConnection.HTTP_OK)
            {
                setPostSuccess("postSuccess_0", true);
                break;
            }
        }
    }

    /**
     * Only queues the request; failures on the worker are logged there, and the caller learns the
     * result only through MSG_GET_POST_SUCCESS.
     */
    private void sendHttpRequestAsync(final String[] urls, final byte[] data, final Method method)
    {
        try
        {
            Log.i(TAG, "sendHttpRequestAsync: " + urls[0]);
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    sendHttpRequest(urls, data, method);
                }
            });
        }
        catch (Throwable e)
        {
            Log.e(TAG, "sendHttpRequestAsync: " + e.getMessage());
        }
    }

    private void setPostSuccess(String key, boolean success)
    {
        Log.i(TAG, "setPostSuccess '" + key + "' " + success);
        try
        {
            // Kept in its own preferences file, apart from the download records, so getPostSuccess
            // can return all of it at once; commit writes synchronously.
            SharedPreferences fp = getSharedPreferences("networkClientInfo", MODE_PRIVATE);
            SharedPreferences.Editor editor = fp.edit();
            editor.putBoolean(key, success);
            editor.commit();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "Failed to save SharedPreferences");
        }
    }

    private Map<String, ?> getPostSuccess()
    {
        Log.i(TAG, "getPostSuccess");
        Map<String, ?> postSuccess = null;
        try
        {
            SharedPreferences settings = getSharedPreferences("networkClientInfo", MODE_PRIVATE);
            // Returns null if reading fails, which makes the MSG_GET_POST_SUCCESS handler throw
            // and log instead of replying.
            postSuccess = settings.getAll();
        }
        catch (Throwable e)
        {
            Log.e(TAG, "getPostSuccess " + e.getMessage());
        }
        return postSuccess;
    }

    private final Notification buildNotification(String title, String text)
    {
        // The builder is created once. Tapping the notification opens the app's launch activity
        // with CLEAR_TOP, and dismissing it sends ACTION_CANCEL to
        // NetworkClientNotificationBroadcastReceiver.
        if (notificationBuilder == null)
        {
            Intent notificationIntent = new Intent(this, NetworkClientNotificationBroadcastReceiver.class);
            notificationIntent.setAction(NetworkClientNotificationBroadcastReceiver.ACTION_CANCEL);
            final PendingIntent deleteIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, notificationIntent, 0);
            Context context = getApplicationContext();
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pintent = PendingIntent.getActivity(this, 1, launchIntent, 0);
            notificationBuilder = new NotificationCompat.Builder(this).setContentIntent(pintent).
            setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(false).setDeleteIntent(deleteIntent);
            // The icon is looked up by the drawable name "notification"; getIdentifier returns 0
            // when no such resource exists.
            int iconId = getResources().getIdentifier("notification", "drawable", getApplicationContext().getPackageName());
            notificationBuilder.setSmallIcon(iconId);
        }
        // Title, text and big-text style are replaced on each call, so every update rebuilds from
        // the shared builder.
        notificationBuilder.setContentTitle(title).setContentText(text);
        notificationStyle.setBigContentTitle(title);
        notificationStyle.bigText(text);
        notificationBuilder.setStyle(notificationStyle);
        return notificationBuilder.build();
    }

    private void updateNotification()
    {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean localNotificationUpdatesEnabled = NetworkClientService.notificationUpdatesEnabled;
        String title = "";
        String text = "";
        try
        {
            if (localNotificationUpdatesEnabled)
            {
                TotalProgress progress = fileRequestTotalProgress();
                // A notification appears only while updates are enabled, at least one request
                // exists, and the summed Content-Length is above 0.
                boolean show = progress.state != FileRequest.State.NotEnqueued && progress.expected > 0;
                if (show)
                {
                    if (progress.state == FileRequest.State.Downloading)
                    {
                        title = notificationDownloadingTitle;
                        text = formattedProgress(progress);
                    }
                    else if (progress.state == FileRequest.State.Finished)
                    {
                        title = notificationCompleteMessage;
                        // Zeroing every hint after the batch ends lets the next batch's totals
                        // start from scratch; the complete title is shown with empty text.
                        resetNotificationExpected();
                    }
                    else if (progress.state == FileRequest.State.Failed)
                    {
                        title = notificationStoppedMessage;
                        resetNotificationExpected();
                    }
                    else
                    {
                        throw new IllegalStateException();
                    }
                    notificationIsVisible = true;
                    // The same ID replaces the earlier notification instead of adding another, and
                    // setOnlyAlertOnce keeps repeated ticks silent.
                    notificationManager.notify(NOTIFICATION_ID, buildNotification(title, text));
                }
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "updateNotification", t);
        }
    }

    private static void hideNotification()
    {
        try
        {
            Log.i(TAG, "hideNotification");
            // Does nothing before initialization or after destroyService has cleared the context.
            final Context service = staticContext;
            if (service != null)
            {
                Log.i(TAG, "hideNotification: clearing message (notificationIsVisible=" + notificationIsVisible + ")");
                notificationIsVisible = false;
                ((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
            }
        }
        catch (Throwable t)
        {
            Log.e(TAG, "hideNotification", t);
        }
    }

    private void resetNotificationExpected()
    {
        Log.i(TAG, "resetNotificationExpected");
        // Changes every entry through fileRequestUpdate, so each stored snapshot is replaced with
        // one whose hint is 0.
        for (String url : fileRequests.keySet())
        {
            fileRequestUpdateNotificationExpected(url, 0);
        }
    }

    private void runOnMainThread(Runnable r)
    {
        try
        {
            // Posts to the main looper; the status timer relies on this to run removeCancelled on
            // the main thread.
            mainThreadHandler.post(r);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "runOnMainThread", t);
        }
    }

    private void cancelOnMainThread(Runnable r)
    {
        try
        {
            mainThreadHandler.removeCallbacks(r);
        }
        catch (Throwable t)
        {
            Log.e(TAG, "cancelOnMainThread", t);
        }
    }
}
