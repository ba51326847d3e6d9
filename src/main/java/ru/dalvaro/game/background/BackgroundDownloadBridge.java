/*
 * Static entry points that drive BackgroundDownloadService and can nudge the Unity player back to
 * running. Each download method builds an Intent with one of the service's actions and extras,
 * then sends it through an application context that getContext takes from
 * UnityPlayer.currentActivity on first use and caches. A separate keep-alive flag posts a one-shot
 * main-thread runnable that finds the activity's mUnityPlayer field by reflection and calls its
 * resume method. Clearing the flag or stopping the download drops that runnable if it has not run
 * yet. Failures are logged and never thrown to the caller.
 */
package ru.dalvaro.game.background;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;

/**
 * Static bridge for the Android foreground service used for bundle downloads.
 *
 * startForegroundDownload/updateForegroundDownload/stopForegroundDownload
 * manage the lifecycle of BackgroundDownloadService.
 */
public class BackgroundDownloadBridge {

    private static final String TAG = "BackgroundDownload";

    /**
     * Main-thread handler; it runs RESUME_SOON and cancels it while still pending.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Volatile so the runnable on the main thread sees a value written from whatever thread calls
     * setKeepUnityAlive or stopForegroundDownload.
     */
    private static volatile boolean sKeepUnityAlive;
    /**
     * Filled once by getContext and never cleared, so later calls still work after currentActivity
     * becomes null.
     */
    private static Context sAppContext;

    /**
     * A single shared instance, because removeCallbacks matches pending posts by identity.
     */
    private static final Runnable RESUME_SOON = new Runnable() {
        @Override
        public void run() {
            tryResumeUnityPlayer();
        }
    };

    /**
     * Used only for the diagnostic log in startForegroundDownload; a missing manager or any
     * exception reads as false.
     */
    private static boolean areNotificationsEnabled(Context ctx) {
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return false;
            return nm.areNotificationsEnabled();
        } catch (Exception e) {
            Log.w(TAG, "areNotificationsEnabled failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Walks from the activity's own class up through each superclass and returns the first
     * non-null mUnityPlayer field. A missing field, a null value or a read error moves on to the
     * next superclass. If nothing is found, the activity itself is returned only when its class
     * name contains "UnityPlayer"; otherwise null.
     */
    private static Object findUnityPlayer(Activity activity) {
        Class<?> c = activity.getClass();
        while (c != null) {
            try {
                Field f = c.getDeclaredField("mUnityPlayer");
                // getDeclaredField also returns private fields, which cannot be read without this.
                f.setAccessible(true);
                Object v = f.get(activity);
                if (v != null) return v;
            } catch (NoSuchFieldException ignored) {
                // continue
            } catch (Exception e) {
                Log.w(TAG, "mUnityPlayer read failed: " + e.getMessage());
            }
            c = c.getSuperclass();
        }
        if (activity.getClass().getName().contains("UnityPlayer")) return activity;
        return null;
    }

    /**
     * Returns null only when nothing is cached and there is no current activity; every sender
     * below logs and returns in that case.
     */
    private static Context getContext() {
        if (sAppContext != null) return sAppContext;
        Activity act = UnityPlayer.currentActivity;
        if (act != null) {
            // The application context is cached rather than the activity, so the reference stays
            // usable after the activity is destroyed.
            sAppContext = act.getApplicationContext();
            return sAppContext;
        }
        return null;
    }

    public static boolean isKeepUnityAlive() {
        return sKeepUnityAlive;
    }

    /**
     * Matches the fully qualified class name against the services the package manager reports for
     * this package; any lookup exception counts as not declared.
     */
    private static boolean isServiceDeclared(Context ctx, String className) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SERVICES);
            if (pi.services == null) return false;
            for (ServiceInfo si : pi.services) {
                if (si != null && className.equals(si.name)) return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "isServiceDeclared failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Sets total bundle size and already downloaded baseline.
     * Notification shows remaining MB from disk growth.
     */
    public static void setDownloadBudget(long totalBytes, long baselineBytes) {
        Context ctx = getContext();
        if (ctx == null) { Log.w(TAG, "setDownloadBudget: no context"); return; }
        Intent intent = new Intent(ctx, BackgroundDownloadService.class);
        intent.setAction(BackgroundDownloadService.ACTION_BUDGET);
        intent.putExtra(BackgroundDownloadService.EXTRA_TOTAL, totalBytes);
        intent.putExtra(BackgroundDownloadService.EXTRA_BASELINE, baselineBytes);
        try {
            // Sent with plain startService even on newer API levels; the service handles BUDGET by
            // calling startForeground itself.
            ctx.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "setDownloadBudget failed: " + e.getMessage());
        }
    }

    /**
     * true posts one resume attempt to the main thread; it is not repeated. false removes that
     * attempt if it is still queued.
     */
    public static void setKeepUnityAlive(boolean alive) {
        sKeepUnityAlive = alive;
        if (!alive) {
            MAIN.removeCallbacks(RESUME_SOON);
        } else {
            MAIN.post(RESUME_SOON);
        }
    }

    public static void startForegroundDownload(String title, String text) {
        Context ctx = getContext();
        if (ctx == null) {
            Log.e(TAG, "startForegroundDownload: no context — FGS not started");
            return;
        }

        String serviceName = BackgroundDownloadService.class.getName();
        // The result only affects logging; the intent below is sent whether or not the service is
        // declared.
        boolean declared = isServiceDeclared(ctx, serviceName);
        Log.i(TAG, "startForegroundDownload begin api=" + Build.VERSION.SDK_INT
                + " notifsEnabled=" + areNotificationsEnabled(ctx)
                + " serviceDeclared=" + declared
                + " service=" + serviceName
                + " title='" + title + "' text='" + text + "'");

        if (!declared) {
            Log.e(TAG, "BackgroundDownloadService NOT in PackageManager — manifest merge failed "
                    + "(need SpectrumDownloadKeeper.androidlib/src/main/AndroidManifest.xml)");
        }

        Intent intent = new Intent(ctx, BackgroundDownloadService.class);
        intent.setAction(BackgroundDownloadService.ACTION_START);
        intent.putExtra(BackgroundDownloadService.EXTRA_TITLE, title);
        intent.putExtra(BackgroundDownloadService.EXTRA_TEXT, text);

        try {
            // From API 26 a service started while the app may be in the background must be started
            // this way. It then has to call startForeground, which the service does in
            // ensureForegroundRunning for START.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ctx.startForegroundService(intent);
            } else {
                ctx.startService(intent);
            }
            Log.i(TAG, "startForegroundDownload ok (service intent sent)");
        } catch (Exception e) {
            Log.e(TAG, "startForegroundDownload failed: " + e.getMessage(), e);
        }
    }

    public static void stopForegroundDownload() {
        Log.i(TAG, "stopForegroundDownload");
        // Keep-alive is cleared before the context check, so a pending resume is dropped even when
        // no context is available.
        sKeepUnityAlive = false;
        MAIN.removeCallbacks(RESUME_SOON);
        Context ctx = getContext();
        if (ctx == null) { Log.w(TAG, "stopForegroundDownload: no context"); return; }

        // Cancel the notification directly (immediate, no intent needed)
        try {
            NotificationManager nm =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Removes the notification at once, without waiting for the service to process
                // STOP.
                nm.cancel(BackgroundDownloadService.NOTIFICATION_ID);
            }
        } catch (Exception ignored) {}

        // Stop the service
        Intent intent = new Intent(ctx, BackgroundDownloadService.class);
        intent.setAction(BackgroundDownloadService.ACTION_STOP);
        try {
            // If the service is not running, this creates it only to handle STOP, which calls
            // stopSelf.
            ctx.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "stopForegroundDownload failed: " + e.getMessage());
        }
    }

    private static void tryResumeUnityPlayer() {
        // Checked again on the main thread, because the flag can be cleared between the post and
        // the run.
        if (!sKeepUnityAlive) return;
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null) return;
        try {
            Object player = findUnityPlayer(activity);
            if (player == null) return;
            // Looked up by name on whatever object findUnityPlayer returned; a missing public
            // no-argument resume method ends up in the catch and is only logged.
            player.getClass().getMethod("resume").invoke(player);
        } catch (Exception e) {
            Log.w(TAG, "UnityPlayer.resume failed: " + e.getMessage());
        }
    }

    /**
     * Returns with no log when there is no context. The service handles UPDATE the same way as
     * START but never sees a startForegroundService call for it.
     */
    public static void updateForegroundDownload(String title, String text) {
        Context ctx = getContext();
        if (ctx == null) return;

        Intent intent = new Intent(ctx, BackgroundDownloadService.class);
        intent.setAction(BackgroundDownloadService.ACTION_UPDATE);
        intent.putExtra(BackgroundDownloadService.EXTRA_TITLE, title);
        intent.putExtra(BackgroundDownloadService.EXTRA_TEXT, text);

        try {
            ctx.startService(intent);
        } catch (Exception e) {
            Log.w(TAG, "updateForegroundDownload failed: " + e.getMessage());
        }
    }
}
