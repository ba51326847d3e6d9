/*
 * Runs as a foreground service controlled by intent actions: START and UPDATE set the notification
 * title and text, BUDGET sets total and baseline byte counts, and STOP tears everything down.
 * Every action except STOP puts the service in the foreground, takes a one-hour partial wake lock
 * and starts a main-thread poll every 1.5 s. Each poll adds the size of the .bundle and .part
 * files under aa_bg to the baseline and rewrites the notification with the megabytes still
 * remaining. Until a positive total arrives, the poll only reposts the current text. When nothing
 * remains, it shows a completion text for 2.5 s and then stops itself.
 */
package ru.dalvaro.game.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;

/**
 * Foreground service for bundle downloads; the notification shows the remaining size
 * based on bundle files in aa_bg on disk.
 */
public class BackgroundDownloadService extends Service {

    private static final String TAG = "BackgroundDownload";

    public static final String CHANNEL_ID = "background_download_v2";
    /**
     * The bridge uses the same id for its direct cancel. Every notify below reuses it, so updates
     * replace the foreground notification instead of adding new ones.
     */
    public static final int NOTIFICATION_ID = 92001;

    public static final String ACTION_START = "ru.dalvaro.game.background.START";
    public static final String ACTION_UPDATE = "ru.dalvaro.game.background.UPDATE";
    public static final String ACTION_STOP = "ru.dalvaro.game.background.STOP";
    public static final String ACTION_BUDGET = "ru.dalvaro.game.background.BUDGET";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_TEXT = "text";
    public static final String EXTRA_TOTAL = "total";
    public static final String EXTRA_BASELINE = "baseline";

    private static final long POLL_MS = 1500L;
    private static final String AA_BG_MARKER = "aa_bg";

    /**
     * Bound to the main looper, the same thread that runs the service callbacks, so the fields are
     * touched from one thread only.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private String _title = "Загрузка контента";
    private String _text = "";

    /**
     * Together with _baselineBytes, set only by BUDGET; a total of 0 or less means no budget, and
     * the poll then shows the held text.
     */
    private long _totalBytes;
    private long _baselineBytes;
    private boolean _pollActive;
    private PowerManager.WakeLock _wakeLock;

    /**
     * Reschedules itself after each update. stopPolling clears the flag and removes the queued
     * post, and the flag check also stops a run that was already dequeued.
     */
    private final Runnable _poll = new Runnable() {
        @Override
        public void run() {
            if (!_pollActive) return;
            updateProgressNotification();
            _handler.postDelayed(this, POLL_MS);
        }
    };

    /**
     * Ensures only one completion runnable is posted while successive polls keep seeing zero
     * remaining.
     */
    private boolean _completionScheduled;
    private static final long COMPLETE_BANNER_MS = 2500L;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        stopPolling();
        releaseWakeLock();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it recreates the service after a START_STICKY
        // return; with no action to handle, the service returns START_NOT_STICKY.
        if (intent == null) {
            Log.w(TAG, "Service onStartCommand: null intent");
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        Log.i(TAG, "Service onStartCommand action=" + action + " total=" + _totalBytes + " baseline=" + _baselineBytes);
        if (ACTION_STOP.equals(action)) {
            Log.i(TAG, "Service STOP — cancel notification and stopSelf");
            stopPolling();
            releaseWakeLock();
            // true also removes the notification. The explicit cancel below covers a notification
            // that was posted by notify while the service was not in the foreground.
            stopForeground(true);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.cancel(NOTIFICATION_ID);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_BUDGET.equals(action)) {
            // The current value is the default, so a missing extra keeps the old value, and a
            // negative one is clamped to 0. For example, total -5 becomes 0 and the budget stays
            // unset.
            _totalBytes = Math.max(0L, intent.getLongExtra(EXTRA_TOTAL, _totalBytes));
            _baselineBytes = Math.max(0L, intent.getLongExtra(EXTRA_BASELINE, _baselineBytes));
            Log.i(TAG, "Service BUDGET total=" + _totalBytes + " baseline=" + _baselineBytes);
            // BUDGET can arrive before START because the bridge sends it with startService. It
            // therefore also promotes the service and refreshes the notification at once instead
            // of waiting 1.5 s.
            ensureForegroundRunning();
            updateProgressNotification();
            return START_STICKY;
        }

        if (ACTION_UPDATE.equals(action) || ACTION_START.equals(action)) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            String text = intent.getStringExtra(EXTRA_TEXT);
            // A missing or empty title keeps the previous one. A missing or empty text keeps the
            // previous text and falls back to the default only when there is none.
            if (title != null && !title.isEmpty()) _title = title;
            if (text != null && !text.isEmpty()) _text = text;
            else if (_text == null || _text.isEmpty()) _text = "Скачивание продолжается…";
            Log.i(TAG, "Service " + action + " title='" + _title + "' text='" + _text + "'");
        }

        // Reached by START, UPDATE and any unrecognised action. Repeated calls refresh the
        // foreground notification, while the wake-lock and polling helpers do nothing if they are
        // already active.
        ensureForegroundRunning();
        return START_STICKY;
    }

    private void ensureForegroundRunning() {
        createChannel();
        String text = (_text != null && !_text.isEmpty()) ? _text : "Скачивание продолжается…";
        Notification notification = buildNotification(_title, text);

        try {
            // A failure is only logged; the wake lock and polling below still start.
            startForeground(NOTIFICATION_ID, notification);
            Log.i(TAG, "startForeground OK id=" + NOTIFICATION_ID
                    + " channel=" + CHANNEL_ID
                    + " title='" + _title + "' text='" + (_text == null ? "" : _text) + "'");
        } catch (Exception e) {
            Log.e(TAG, "startForeground FAILED: " + e.getMessage(), e);
        }

        acquireWakeLock();
        startPolling();
    }

    /**
     * Runs on every promotion. Creating a channel that already exists is allowed, and the system
     * keeps the importance it was first given; the null sound keeps the 1.5 s updates silent.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Загрузка контента",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            channel.setDescription("Уведомление о фоновой загрузке ресурсов игры");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.createNotificationChannel(channel);
        }
    }

    /**
     * From API 26 the builder needs the channel id; older versions use priority instead.
     * setOnlyAlertOnce keeps the repeated notify calls with the same id from alerting again.
     */
    private Notification buildNotification(String title, String text) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return new Notification.Builder(this, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setShowWhen(false)
                    .build();
        } else {
            return new Notification.Builder(this)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setOngoing(true)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setOnlyAlertOnce(true)
                    .build();
        }
    }

    private void startPolling() {
        // The guard keeps a single poll chain running. The removeCallbacks call drops any stray
        // queued run before the first tick, which comes 1.5 s later.
        if (_pollActive) return;
        _pollActive = true;
        _handler.removeCallbacks(_poll);
        _handler.postDelayed(_poll, POLL_MS);
    }

    private void stopPolling() {
        _pollActive = false;
        _handler.removeCallbacks(_poll);
    }

    private void acquireWakeLock() {
        if (_wakeLock != null && _wakeLock.isHeld()) return;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalvaro:bg_download");
                // Not reference-counted, so one release frees it however many times it was
                // acquired. The 3,600,000 ms (one hour) timeout ends it even if it is never
                // released.
                _wakeLock.setReferenceCounted(false);
                _wakeLock.acquire(60L * 60L * 1000L);
            }
        } catch (Exception ignored) {
        }
    }

    private void releaseWakeLock() {
        try {
            if (_wakeLock != null && _wakeLock.isHeld()) _wakeLock.release();
        } catch (Exception ignored) {
        }
        // Nulled so the next acquireWakeLock creates a new lock.
        _wakeLock = null;
    }

    /** Sums sizes of .bundle and .part files under aa_bg in the internal and external files dirs. */
    private long queryAaBgDiskBytes() {
        File baseInternal = new File(getFilesDir(), AA_BG_MARKER);
        // getExternalFilesDir returns null when shared storage is unavailable; only the internal
        // directory is then scanned.
        File baseExternal = getExternalFilesDir(null) != null
                ? new File(getExternalFilesDir(null), AA_BG_MARKER)
                : null;
        long sum = 0L;
        for (File base : new File[]{baseInternal, baseExternal}) {
            if (base == null || !base.isDirectory()) continue;
            File[] children = base.listFiles();
            if (children == null) continue;
            // Only direct children are counted; subdirectories are not descended.
            for (File f : children) {
                if (f == null || !f.isFile()) continue;
                String n = f.getName();
                if (!n.endsWith(".bundle") && !n.endsWith(".part")) continue;
                sum += Math.max(0L, f.length());
            }
        }
        return sum;
    }

    private void updateFromDownloadManager() {
        updateProgressNotification();
    }

    private void updateProgressNotification() {
        // Without a budget, the current text (or the default) is reposted so the notification
        // stays visible.
        if (_totalBytes <= 0) {
            String holdText = (_text != null && !_text.isEmpty()) ? _text : "Скачивание продолжается…";
            Log.i(TAG, "poll: budget not set yet — hold text='" + holdText + "'");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.notify(NOTIFICATION_ID, buildNotification(_title, holdText));
            }
            return;
        }

        long disk = queryAaBgDiskBytes();
        // downloaded is baseline plus disk, clamped to the range 0 to total. Example: total 100
        // MiB, baseline 30 MiB and disk 50.5 MiB give 80.5 MiB downloaded and 19.5 MiB remaining.
        long downloaded = Math.min(_totalBytes, Math.max(0L, _baselineBytes + disk));
        long remain = Math.max(0L, _totalBytes - downloaded);
        // Rounds up, so any fraction counts as a whole megabyte: 19.5 MiB shows 20, and 1 byte
        // shows 1. Only exactly zero bytes shows 0.
        int remainMb = (remain <= 0) ? 0 : (int) Math.ceil(remain / (1024.0 * 1024.0));

        Log.i(TAG, "poll: disk=" + disk + " baseline=" + _baselineBytes
                + " downloaded=" + downloaded + " total=" + _totalBytes + " remainMb=" + remainMb);

        if (remainMb <= 0) {
            _text = "Загрузка завершена";
            if (!_completionScheduled) {
                _completionScheduled = true;
                Log.i(TAG, "poll: remain=0 — schedule complete banner " + COMPLETE_BANNER_MS
                        + "ms then stop");
                _handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // stopPolling does not remove this runnable, so the flag check is what
                        // skips it after a STOP or onDestroy.
                        if (!_pollActive) return;
                        Log.i(TAG, "complete banner done — stopForeground + stopSelf");
                        stopPolling();
                        releaseWakeLock();
                        stopForeground(true);
                        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        if (nm != null) nm.cancel(NOTIFICATION_ID);
                        stopSelf();
                    }
                }, COMPLETE_BANNER_MS);
            }
        } else {
            // Reset so that if the remaining size grows again, a later drop to zero schedules a
            // new completion.
            _completionScheduled = false;
            _text = "Осталось ~" + remainMb + " МБ";
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification(_title, _text));
    }
}
