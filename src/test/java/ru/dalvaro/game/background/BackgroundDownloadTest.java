/*
 * Drives BackgroundDownloadBridge's static calls the way the game's scripts would, then checks the
 * service's notification, wake lock, self-stop and player resumes through Robolectric shadows.
 * Each test makes bridge calls, hands the queued intents to the service with host.deliver(), and
 * advances the main looper with host.idle(ms), so timed work runs only when a test idles. setUp
 * resets the bridge's static state and puts a fresh GameActivity in UnityPlayer.currentActivity,
 * because the bridge reads both statically and they would otherwise carry over from one test to
 * the next.
 */
package ru.dalvaro.game.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.PowerManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundDownloadTest {

    /** A subclass whose own mUnityPlayer is null: the search goes on to the parent's. */
    public static class ChildActivity extends UnityHostExample.GameActivity {
        /**
         * Hides GameActivity's protected field of the same name and is never assigned, so a lookup
         * that stopped at the first mUnityPlayer it met would find no player.
         */
        private UnityPlayer mUnityPlayer;
    }

    private static final long MB = 1024L * 1024L;
    /**
     * A new helper per test instance; it keeps one ServiceController across deliver() calls, so a
     * test sees the same service until that service stops itself.
     */
    private final UnityHostExample host = new UnityHostExample();
    private Context app;

    @Before
    public void setUp() throws Exception {
        // The bridge caches the application context statically; each test has a new application.
        Field cached = BackgroundDownloadBridge.class.getDeclaredField("sAppContext");
        cached.setAccessible(true);
        cached.set(null, null);
        // Clearing keep-alive here keeps a resume left over from another test out of this test's
        // count.
        BackgroundDownloadBridge.setKeepUnityAlive(false);
        UnityPlayer.currentActivity = Robolectric.buildActivity(UnityHostExample.GameActivity.class).setup().get();
        app = RuntimeEnvironment.getApplication();
    }

    private static boolean wakeLockHeld() {
        // Only the most recently created wake lock is checked, so a "released" assertion assumes
        // no newer lock was made after it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        return lock != null && lock.isHeld();
    }

    private static int resumes() {
        // The stub player's resume() writes one line under this tag per call, so the count equals
        // the number of resumes logged.
        return ShadowLog.getLogsForTag("UnityPlayer").size();
    }

    @Test
    public void startGoesForegroundOnSilentChannelWithDefaultText() {
        // The empty text is expected to become the service's default line, checked two lines
        // below.
        BackgroundDownloadBridge.startForegroundDownload("Игра", "");
        host.deliver();
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals("Игра | Скачивание продолжается…", UnityHostExample.notification());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotificationChannel returns null for a channel that was never created, so this line
        // also fails if the service made none; a null sound means a silent channel.
        assertNull(nm.getNotificationChannel(BackgroundDownloadService.CHANNEL_ID).getSound());
        assertTrue(wakeLockHeld());
        assertTrue(ShadowLog.getLogsForTag("BackgroundDownload").get(0).msg.contains("serviceDeclared=true"));
    }

    @Test
    public void noActivitySendsNothing() {
        // With no current activity, none of the three calls below may queue an intent;
        // getNextStartedService would return the first one any of them sent.
        UnityPlayer.currentActivity = null;
        BackgroundDownloadBridge.startForegroundDownload("Игра", "");
        BackgroundDownloadBridge.setDownloadBudget(MB, 0);
        BackgroundDownloadBridge.stopForegroundDownload();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void updateKeepsEarlierTitleAndTextWhenEmpty() {
        BackgroundDownloadBridge.startForegroundDownload("Игра", "Шаг 1");
        // An empty argument keeps the earlier value: the title stays "Игра" here, and the text
        // stays "Шаг 2" after the next update.
        BackgroundDownloadBridge.updateForegroundDownload("", "Шаг 2");
        host.deliver();
        assertEquals("Игра | Шаг 2", UnityHostExample.notification());
        BackgroundDownloadBridge.updateForegroundDownload("Патч", "");
        host.deliver();
        assertEquals("Патч | Шаг 2", UnityHostExample.notification());
    }

    @Test
    public void budgetCountsOnlyBundleAndPartFilesDirectlyInAaBgAndRoundsUp() throws Exception {
        File internal = new File(app.getFilesDir(), "aa_bg");
        File external = new File(app.getExternalFilesDir(null), "aa_bg");
        // Only the first two files count: c.tmp has another extension and sub/d.bundle is not
        // directly in aa_bg, so 2 MB + 1 byte are counted.
        UnityHostExample.grow(new File(internal, "a.bundle"), MB);
        UnityHostExample.grow(new File(external, "b.part"), MB + 1);
        UnityHostExample.grow(new File(internal, "c.tmp"), MB);
        UnityHostExample.grow(new File(internal, "sub/d.bundle"), MB);
        // The expected figure fits total minus second argument minus counted bytes, rounded up: 5
        // MB − 1 MB − (2 MB + 1 byte) = 2 MB − 1 byte, shown as ~2.
        BackgroundDownloadBridge.setDownloadBudget(5 * MB, MB);
        host.deliver();
        assertNotNull(shadowOf(host.service.get()).getLastForegroundNotification());
        assertEquals("Загрузка контента | Осталось ~2 МБ", UnityHostExample.notification());
        UnityHostExample.grow(new File(external, "b.part"), MB);
        // The re-count runs on the main looper, so the test idles 1.5 s to reach it; with b.part
        // at 2 MB + 1 byte, 5 − 1 − (3 MB + 1 byte) rounds up to ~1.
        host.idle(1500);
        assertEquals("Загрузка контента | Осталось ~1 МБ", UnityHostExample.notification());
    }

    @Test
    public void negativeSizesCountAsZeroAndNoBudgetHoldsText() {
        BackgroundDownloadBridge.startForegroundDownload("Игра", "Ждём");
        // A negative total counts as zero, which means no budget, so the text from start stays;
        // idling past a poll shows no re-count replaces it.
        BackgroundDownloadBridge.setDownloadBudget(-MB, 0);
        host.deliver();
        host.idle(1500);
        assertEquals("Игра | Ждём", UnityHostExample.notification());
        // A negative second argument also counts as zero: 2 MB − 0 − 0 gives ~2, and the title
        // from start is kept.
        BackgroundDownloadBridge.setDownloadBudget(2 * MB, -MB);
        host.deliver();
        assertEquals("Игра | Осталось ~2 МБ", UnityHostExample.notification());
    }

    @Test
    public void completionShowsBannerThenStopsAfterTwoAndAHalfSeconds() {
        // A total equal to the second argument leaves 0 bytes, which shows the completion banner
        // instead of a remaining size.
        BackgroundDownloadBridge.setDownloadBudget(MB, MB);
        host.deliver();
        assertEquals("Загрузка контента | Загрузка завершена", UnityHostExample.notification());
        BackgroundDownloadService service = host.service.get();
        // Idling 2499 ms and then 1 ms pins the self-stop to exactly 2.5 s after delivery.
        host.idle(2499);
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals("Загрузка контента | Загрузка завершена", UnityHostExample.notification());
        host.idle(1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The self-stop must also remove the notification and release the wake lock.
        assertNull(UnityHostExample.notification());
        assertFalse(wakeLockHeld());
    }

    @Test
    public void stopCancelsAtOnceAndStopsService() {
        BackgroundDownloadBridge.startForegroundDownload("Игра", "Идёт");
        host.deliver();
        BackgroundDownloadService service = host.service.get();
        BackgroundDownloadBridge.setKeepUnityAlive(true);
        // stopForegroundDownload must remove the notification and clear keep-alive at once, before
        // its intent is delivered below.
        BackgroundDownloadBridge.stopForegroundDownload();
        assertNull(UnityHostExample.notification());
        assertFalse(BackgroundDownloadBridge.isKeepUnityAlive());
        host.deliver();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(wakeLockHeld());
        // Idling 3 s shows that no delayed banner comes back, and that the keep-alive set before
        // the stop never resumed the player.
        host.idle(3000);
        assertNull(UnityHostExample.notification());
        assertEquals(0, resumes());
    }

    @Test
    public void restartWithNullIntentDoesNotGoForeground() {
        BackgroundDownloadService service = Robolectric.buildService(BackgroundDownloadService.class).create().get();
        // Android passes a null intent when it restarts a service; the service must answer
        // START_NOT_STICKY and not go foreground.
        assertEquals(android.app.Service.START_NOT_STICKY, service.onStartCommand(null, 0, 1));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void keepAliveResumesPlayerOnMainThreadUnlessClearedFirst() {
        BackgroundDownloadBridge.setKeepUnityAlive(true);
        assertTrue(BackgroundDownloadBridge.isKeepUnityAlive());
        assertEquals(0, resumes());
        // The resume is posted to the main thread, so it runs only when the looper idles, not
        // during setKeepUnityAlive itself.
        host.idle(0);
        assertEquals(1, resumes());
        BackgroundDownloadBridge.setKeepUnityAlive(true);
        // Clearing keep-alive before the looper runs must drop the pending resume, so the count
        // stays at 1.
        BackgroundDownloadBridge.setKeepUnityAlive(false);
        host.idle(0);
        assertEquals(1, resumes());
    }

    @Test
    public void playerFieldIsFoundUpTheClassChainPastANullField() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(ChildActivity.class).setup().get();
        // The lookup must skip ChildActivity's null field and go on to GameActivity's, which holds
        // a player; one resume proves it got there.
        BackgroundDownloadBridge.setKeepUnityAlive(true);
        host.idle(0);
        assertEquals(1, resumes());
    }
}
