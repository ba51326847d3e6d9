/*
 * Runs one whole session against the bridge and the secure storage, printing each notification
 * step, and gives the other tests their helpers. Bridge calls queue intents in Robolectric's
 * started-service list; deliver() drains that list into a single ServiceController, and idle()
 * runs the main looper's timed work. Both drop the controller once the service has stopped itself,
 * so the next intent builds a fresh service. The service field is package-visible so tests can
 * reach the live instance, and it is null whenever no service is running.
 */
package ru.dalvaro.game.background;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import keystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import ru.dalvaro.secure.RuSecureStorage;

/**
 * Plays the Unity game's part: its activity holds a UnityPlayer in mUnityPlayer, and its scripts
 * call the library's static methods. Android hands each intent the bridge sends to the one service
 * instance. Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** The game's activity, as Unity's own holds its player. */
    public static class GameActivity extends Activity {
        /**
         * Assigned where it is declared, so a player exists as soon as the activity is built; the
         * tests expect the bridge to find it under this field name.
         */
        protected UnityPlayer mUnityPlayer = new UnityPlayer();
    }

    private static final long MB = 1024L * 1024L;

    ServiceController<BackgroundDownloadService> service;
    /**
     * Rises with every start command and is not reset when a new service is built.
     */
    private int startId;

    /** Hands every intent the bridge has sent to the running service, creating it when needed. */
    void deliver() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains the whole list, since several bridge calls may come before one deliver(), and
        // each intent must reach the service in the order it was sent.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                // Building with the first intent lets startCommand below deliver it; later intents
                // are swapped in with withIntent.
                service = Robolectric.buildService(BackgroundDownloadService.class, intent).create();
            } else {
                service.withIntent(intent);
            }
            service.startCommand(0, ++startId);
            // Checked after every command, so an intent queued after a stop reaches a newly
            // created service rather than the stopped one.
            destroyIfStopped();
        }
    }

    void idle(long ms) {
        // Advances the looper clock by ms and runs only the tasks due by then, so service timers
        // fire exactly when a test has idled long enough.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        destroyIfStopped();
    }

    /** Android destroys a service that stopped itself; the next intent creates a new one. */
    private void destroyIfStopped() {
        // Robolectric only records stopSelf and does not destroy the service, so destroying it
        // here does what Android would.
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
        }
    }

    /** The posted notification as "title | text", or null when there is none. */
    static String notification() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(BackgroundDownloadService.NOTIFICATION_ID);
        // A missing extra makes getString return null, which the concatenation prints as "null".
        return n == null ? null
                : n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    static void show(String step) {
        String n = notification();
        System.out.println(">> " + step + ": " + (n == null ? "(no notification)" : n));
    }

    static void grow(File file, long bytes) throws IOException {
        file.getParentFile().mkdirs();
        // Append mode, so a second call adds bytes to the file instead of replacing it.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(new byte[(int) bytes]);
        }
    }

    @Test
    public void run() throws Exception {
        // Sends Log output, the bridge's and the stub player's included, to stdout next to the
        // printed steps.
        ShadowLog.stream = System.out;
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        UnityPlayer.currentActivity = activity;

        BackgroundDownloadBridge.startForegroundDownload("Загрузка контента", "");
        deliver();
        show("start");

        BackgroundDownloadBridge.updateForegroundDownload("", "Подготовка файлов");
        deliver();
        show("update");

        BackgroundDownloadBridge.setKeepUnityAlive(true);
        idle(0);
        System.out.println(">> keep-alive: " + BackgroundDownloadBridge.isKeepUnityAlive());

        BackgroundDownloadBridge.setDownloadBudget(8 * MB, 2 * MB);
        deliver();
        show("budget");
        File aaBg = new File(activity.getFilesDir(), "aa_bg");
        grow(new File(aaBg, "level1.bundle"), 2 * MB);
        // A name ending in .part counts even with .bundle before it; under the budget test's rule,
        // 8 − 2 − (2 + 1.5) leaves 2.5 MB, shown as ~3.
        grow(new File(aaBg, "level2.bundle.part"), MB + MB / 2);
        // The loop ends once the self-stop after the completion banner has dropped the service;
        // the 8-step cap bounds it otherwise.
        for (int step = 1; service != null && step <= 8; step++) {
            idle(1500);
            show("poll " + step);
            grow(new File(aaBg, "level2.bundle.part"), MB);
        }
        show("after completion");

        // The service stopped after completion, so this start builds a new one.
        BackgroundDownloadBridge.startForegroundDownload("Загрузка обновления", "Скачиваем патч");
        deliver();
        show("second start");
        BackgroundDownloadBridge.stopForegroundDownload();
        show("stop");
        deliver();
        System.out.println(">> service running after stop: " + (service != null));

        // install() removes any provider of this name left by an earlier test in the same JVM
        // before adding a new one.
        AndroidKeyStoreProvider.install();
        RuSecureStorage.set(activity, "session", "token-123");
        RuSecureStorage.set(activity, "user", "player-42");
        System.out.println(">> secure get: session='" + RuSecureStorage.get(activity, "session")
                + "' user='" + RuSecureStorage.get(activity, "user") + "'");
        // Deleting session must leave user readable; a missing entry reads back as an empty
        // string, as RuSecureStorageTest checks.
        RuSecureStorage.delete(activity, "session");
        System.out.println(">> after delete: session='" + RuSecureStorage.get(activity, "session")
                + "' user='" + RuSecureStorage.get(activity, "user") + "'");
    }
}
