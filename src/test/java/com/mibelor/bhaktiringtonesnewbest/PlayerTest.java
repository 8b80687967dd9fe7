/*
 * Drives MA and MPA through Robolectric and checks what a user sees and hears. It covers
 * list-to-player navigation, time text and seek bar, play/pause, wrap-around next/previous,
 * leaving by back, and the set-as button's interstitial, failure path and debounce. It also checks
 * the banner against the offline placeholder, pause/resume with session records, and the crash
 * handler. Results are read through the base helpers, the shadow dialog, log and process records,
 * and reflection into MPA's private fields.
 */
package com.mibelor.bhaktiringtonesnewbest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.util.DisplayMetrics;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import helper.AppSession;

public class PlayerTest extends AppTestBase {

    @Test
    public void tappingATitleOpensThePlayerAtThatTrack() {
        MA ma = Robolectric.buildActivity(MA.class).setup().get();
        ListView list = ma.findViewById(R.id.lvS);
        // One row for each entry of MPA.songNames, 55 in all.
        assertEquals(55, list.getAdapter().getCount());

        // Position 25 becomes MA.selectedIndex. The player must then open at that entry, whose
        // title, wallpaper and raw track are checked below.
        list.performItemClick(null, 25, 25);
        Intent started = shadowOf(ma).getNextStartedActivity();
        assertEquals(MPA.class.getName(), started.getComponent().getClassName());
        // Built from the Intent MA actually started, so the test also covers MA passing nothing
        // but the static index.
        MPA mpa = Robolectric.buildActivity(MPA.class, started).setup().get();

        assertEquals(R.drawable.wall29, backgroundOf(mpa, R.id.ivWMP));
        assertEquals(track(R.raw.br29), lastSource);
        assertTrue(player(mpa).isPlaying());
        assertEquals("Om Chant", text(mpa, R.id.tvST));
    }

    @Test
    public void playbackFollowsTheTrackAndStartsItAgainWhenItEnds() {
        MPA mpa = startPlayer(0);
        assertEquals("Bheja Hai Bulawa", text(mpa, R.id.tvST));
        assertEquals(R.drawable.wall03, backgroundOf(mpa, R.id.ivWMP));

        // After 10.5 s only whole seconds are shown, and 10 500 of 200 000 ms is 5 percent,
        // rounded down.
        idle(10_500);
        assertEquals("0:10", text(mpa, R.id.tvCT));
        // 3:20 is the 200 000 ms that every track reports.
        assertEquals("3:20", text(mpa, R.id.tvTT));
        assertEquals(5, ((SeekBar) mpa.findViewById(R.id.spb)).getProgress());

        // Idling a full track length passes the end of the track. The player is still playing the
        // same source, so the track restarted rather than moving on.
        idle(DURATION_MS);
        assertTrue(player(mpa).isPlaying());
        assertEquals(track(R.raw.br03), lastSource);
    }

    @Test
    public void playPauseTogglesAndDraggingTheBarSeeks() {
        MPA mpa = startPlayer(3);
        assertEquals(R.drawable.btn_pause, backgroundOf(mpa, R.id.btnPlay));

        click(mpa, R.id.btnPlay);
        assertFalse(player(mpa).isPlaying());
        assertEquals(R.drawable.btn_play, backgroundOf(mpa, R.id.btnPlay));
        click(mpa, R.id.btnPlay);
        assertTrue(player(mpa).isPlaying());
        assertEquals(R.drawable.btn_pause, backgroundOf(mpa, R.id.btnPlay));

        SeekBar bar = mpa.findViewById(R.id.spb);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener gets the whole drag sequence (start, move to 50, stop), so the test holds
        // whether MPA seeks while tracking or on release.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(50);
        listener.onStopTrackingTouch(bar);
        idle(100);
        // 50 percent of 200 000 ms is 100 000 ms, shown as 1:40.
        assertEquals("1:40", text(mpa, R.id.tvCT));
    }

    @Test
    public void nextAndPreviousWrapAroundAtBothEnds() {
        MPA mpa = startPlayer(0);

        // Previous from the first track wraps round to the last title, and next from there wraps
        // back to the first.
        click(mpa, R.id.btnPrev);
        // Runs what the click posted to the main looper without advancing the clock.
        idle(0);
        assertEquals("Waheguru Waheguru", text(mpa, R.id.tvST));
        assertEquals(R.drawable.wall61, backgroundOf(mpa, R.id.ivWMP));
        assertEquals(track(R.raw.br61), lastSource);

        click(mpa, R.id.btnNext);
        idle(0);
        assertEquals("Bheja Hai Bulawa", text(mpa, R.id.tvST));
        assertEquals(R.drawable.wall03, backgroundOf(mpa, R.id.ivWMP));
        assertEquals(track(R.raw.br03), lastSource);
    }

    @Test
    public void backArrowAndSystemBackReleaseThePlayerAndSlideBack() {
        // One player leaves by the on-screen arrow and the other by system back; both must end the
        // same way.
        MPA byArrow = startPlayer(0);
        click(byArrow, R.id.ivB);
        MPA bySystem = startPlayer(0);
        bySystem.onBackPressed();

        for (MPA mpa : new MPA[]{byArrow, bySystem}) {
            assertTrue(mpa.isFinishing());
            // A null mediaPlayer field is how the test sees that the player was released.
            assertNull(player(mpa));
            assertEquals(R.anim.s_left_in, shadowOf(mpa).getPendingTransitionEnterAnimationResourceId());
            assertEquals(R.anim.s_right_out, shadowOf(mpa).getPendingTransitionExitAnimationResourceId());
        }
    }

    @Test
    public void setAsShowsTheInterstitialOnceThenTheMenuWithADebounce() {
        MPA mpa = startPlayer(0);

        // The first tap pauses playback but shows no dialog yet. The menu appears only once the
        // looper runs, by which time the interstitial flag is set.
        click(mpa, R.id.ivIn);
        assertFalse(player(mpa).isPlaying());
        assertNull(ShadowDialog.getLatestDialog());
        idle(0);
        assertTrue(MA.interstitialShown);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());

        // Choosing llsc closes the menu and resumes playback.
        click(menu, R.id.llsc);
        assertFalse(menu.isShowing());
        assertTrue(player(mpa).isPlaying());

        // A tap 500 ms after the accepted one is ignored, while one 1000 ms after it opens a new
        // menu. So the wait counts from the last accepted tap, and a full second is enough.
        idle(500);
        click(mpa, R.id.ivIn);
        assertSame(menu, ShadowDialog.getLatestDialog());

        idle(500);
        click(mpa, R.id.ivIn);
        assertNotSame(menu, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void setAsOpensTheMenuWhenTheInterstitialFailsToShow() {
        MPA mpa = startPlayer(0);
        InterstitialAd ad = ReflectionHelpers.getField(mpa, "interstitialAd");

        click(mpa, R.id.ivIn);
        // Takes the callback MPA registered on the ad and fires a show failure by hand; the menu
        // must still open.
        FullScreenContentCallback callback = ReflectionHelpers.getField(ad, "fullScreenContentCallback");
        ad.setFullScreenContentCallback(null);
        callback.onAdFailedToShowFullScreenContent(new AdError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bannerLoadsOnlineAndThePlaceholderFillsTheSlotOffline() {
        MPA online = startPlayer(0);
        // The banner is added in code as the container's first child.
        AdView banner = (AdView) ((FrameLayout) online.findViewById(R.id.ad_view_container)).getChildAt(0);
        assertEquals(online.getString(R.string.banner_ad_id2), banner.getAdUnitId());
        DisplayMetrics metrics = online.getResources().getDisplayMetrics();
        // The width is the screen width in dp: pixels divided by density, rounded down.
        assertEquals((int) (metrics.widthPixels / metrics.density), banner.getAdSize().getWidth());
        // Online the container has no background; offline it shows the img_ads2 placeholder
        // instead.
        assertNull(online.findViewById(R.id.ad_view_container).getBackground());

        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next player starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MPA offline = startPlayer(0);
        assertEquals(R.drawable.img_ads2, backgroundOf(offline, R.id.ad_view_container));
        // No interstitial was requested: the menu opens at once.
        click(offline, R.id.ivIn);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The flag stays false because no interstitial was shown offline.
        assertFalse(MA.interstitialShown);
    }

    @Test
    public void leavingPausesAndComingBackResumesAndTheSessionRecordsBoth() {
        // Built through a controller rather than startPlayer so the same activity can be paused
        // and resumed. MA.selectedIndex is left as it is, since any track will do here.
        ActivityController<MPA> controller = Robolectric.buildActivity(MPA.class).setup();
        MPA mpa = controller.get();
        SharedPreferences session = mpa.getSharedPreferences(AppSession.PREFS_NAME, Context.MODE_PRIVATE);
        assertTrue(session.getBoolean(AppSession.KEY_ACTIVE, false));

        controller.pause();
        assertFalse(player(mpa).isPlaying());
        assertFalse(session.getBoolean(AppSession.KEY_ACTIVE, true));
        long pausedAt = session.getLong(AppSession.KEY_TIME, 0);
        // Any positive value shows that pause wrote a timestamp; resume must not move it
        // backwards.
        assertTrue(pausedAt > 0);

        controller.resume();
        assertTrue(player(mpa).isPlaying());
        assertTrue(session.getBoolean(AppSession.KEY_ACTIVE, false));
        // Greater or equal rather than greater, since both writes can fall in the same
        // millisecond.
        assertTrue(session.getLong(AppSession.KEY_TIME, 0) >= pausedAt);
    }

    @Test
    public void anUncaughtExceptionIsLoggedFinishesThePlayerAndEndsTheProcess() throws InterruptedException {
        // Starting MPA makes ExceptionHandler the process-wide default, so the previous handler is
        // saved and restored in finally. Otherwise later tests would run under it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            MPA mpa = startPlayer(0);
            Thread failing = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            failing.start();
            // Joined with a time limit so a handler that never returns cannot hang the test.
            failing.join(5000);

            ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ExceptionHandler").get(0);
            assertEquals("boom", logged.throwable.getMessage());
            assertTrue(mpa.isFinishing());
            // Robolectric's process shadow only records the kill, so the test run goes on.
            assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
