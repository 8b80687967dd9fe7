/*
 * Base class for the Robolectric tests of MA and MPA. Before each test it resets MA's interstitial
 * flag, makes every track report 200 s while remembering the last data source asked for, and moves
 * the looper clock on by one second. The static helpers start MPA at a chosen track, advance time,
 * click views, read texts and background resources, and reach MPA's private mediaPlayer field.
 * They also build the DataSource a raw track would get, so a test can compare it with lastSource.
 */
package com.mibelor.bhaktiringtonesnewbest;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;

/**
 * What the device gives the app: the decoder's answer for each track (200 s long, prepared at once)
 * and a clock that has run for a while.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int DURATION_MS = 200_000;

    DataSource lastSource;

    @Before
    public void setUpDevice() {
        // Static state survives from one test to the next in the same run, so a shown interstitial
        // would otherwise make the next test skip it.
        MA.interstitialShown = false;
        // Names a track's data source by its offset in the resource package, so tracks tell apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            lastSource = source;
            // Duration 200 000 ms and preparation delay 0, so every track prepares at once.
            return new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0);
        });
        // Robolectric's clock starts at 100 ms, inside the set-as button's 1 s debounce.
        idle(1000);
    }

    static MPA startPlayer(int index) {
        MA.selectedIndex = index;
        return Robolectric.buildActivity(MPA.class).setup().get();
    }

    static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int backgroundOf(Activity activity, int id) {
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static MediaPlayer player(MPA mpa) {
        // Reads the field by its name, so renaming mediaPlayer in MPA breaks every test that uses
        // this helper.
        return ReflectionHelpers.getField(mpa, "mediaPlayer");
    }

    static DataSource track(int rawId) {
        try (AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getResources().openRawResourceFd(rawId)) {
            // Uses the same "offset " text as the transform set in setUpDevice, so the result
            // equals the source MPA's player was given for that raw resource.
            return DataSource.toDataSource("offset " + afd.getStartOffset());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
