/*
 * Plays a fixed list of audio tracks, each paired by index with an image, and lets the user make
 * the current track the ringtone, alarm or notification sound or a contact's ringtone, or make the
 * image the wallpaper. playTrack prepares a raw resource asynchronously, then starts playback and
 * a 100 ms handler loop that refreshes the seek bar and time labels. The set-as button goes
 * through an optional interstitial ad to an options dialog, which stores the action in setAsMode
 * and checks permissions; a confirm dialog then runs it. Tone actions copy the track to app
 * storage, register it in MediaStore and update system settings, and the contact action completes
 * in onActivityResult.
 */
package com.mibelor.bhaktiringtonesnewbest;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import helper.AppSession;
import helper.ExceptionHandler;
import helper.TimeHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The activity is its own completion and seek-bar listener. onCompletion replays the current
 * index, and the seek-bar callbacks stop the progress loop while the user drags and restart it
 * after the seek.
 */
public class MPA extends Activity implements
        MediaPlayer.OnCompletionListener,
        SeekBar.OnSeekBarChangeListener {

    /**
     * Images for the preview and the wallpaper action. Its 55 entries are in the same order as
     * rawSongIds and songNames, so one index selects a matching image, track and title. Adding or
     * removing an entry in only one of the three arrays shifts every later pairing, and it can
     * push an index past the end of a shorter array.
     */
    private final int[] wallpaperIds = {
            R.drawable.wall03, R.drawable.wall04, R.drawable.wall06, R.drawable.wall07, R.drawable.wall08, R.drawable.wall09,
            R.drawable.wall10, R.drawable.wall11, R.drawable.wall12, R.drawable.wall13, R.drawable.wall14, R.drawable.wall15,
            R.drawable.wall16, R.drawable.wall17, R.drawable.wall18, R.drawable.wall19, R.drawable.wall20, R.drawable.wall21,
            R.drawable.wall22, R.drawable.wall23, R.drawable.wall24, R.drawable.wall25, R.drawable.wall26, R.drawable.wall27,
            R.drawable.wall28, R.drawable.wall29, R.drawable.wall30, R.drawable.wall31, R.drawable.wall32, R.drawable.wall33,
            R.drawable.wall34, R.drawable.wall35, R.drawable.wall36, R.drawable.wall37, R.drawable.wall38, R.drawable.wall39,
            R.drawable.wall40, R.drawable.wall41, R.drawable.wall43, R.drawable.wall44, R.drawable.wall46, R.drawable.wall47,
            R.drawable.wall48, R.drawable.wall49, R.drawable.wall50, R.drawable.wall51, R.drawable.wall52, R.drawable.wall53,
            R.drawable.wall54, R.drawable.wall56, R.drawable.wall57, R.drawable.wall58, R.drawable.wall59, R.drawable.wall60,
            R.drawable.wall61};

    /**
     * Raw audio resources played by playTrack and copied by the tone actions. Its length of 55
     * drives the wrap-around of the previous and next buttons, so index 0 steps back to 54 and
     * index 54 steps forward to 0.
     */
    private final int[] rawSongIds = {
            R.raw.br03, R.raw.br04, R.raw.br06, R.raw.br07, R.raw.br08, R.raw.br09,
            R.raw.br10, R.raw.br11, R.raw.br12, R.raw.br13, R.raw.br14, R.raw.br15,
            R.raw.br16, R.raw.br17, R.raw.br18, R.raw.br19, R.raw.br20, R.raw.br21,
            R.raw.br22, R.raw.br23, R.raw.br24, R.raw.br25, R.raw.br26, R.raw.br27,
            R.raw.br28, R.raw.br29, R.raw.br30, R.raw.br31, R.raw.br32, R.raw.br33,
            R.raw.br34, R.raw.br35, R.raw.br36, R.raw.br37, R.raw.br38, R.raw.br39,
            R.raw.br40, R.raw.br41, R.raw.br43, R.raw.br44, R.raw.br46, R.raw.br47,
            R.raw.br48, R.raw.br49, R.raw.br50, R.raw.br51, R.raw.br52, R.raw.br53,
            R.raw.br54, R.raw.br56, R.raw.br57, R.raw.br58, R.raw.br59, R.raw.br60,
            R.raw.br61};

    /**
     * Titles shown while a track plays. They also build the saved file name: index 5, for example,
     * gives "Gayatri Mantra.mp3". On Q and later the same string is the TITLE value matched when
     * older MediaStore rows are deleted before each insert. The array is static and
     * package-visible, so other classes in the package can read it.
     */
    static final String[] songNames = {
            "Bheja Hai Bulawa", "Bhole Bhandari", "Duniya Chale Na Shri Raam", "Ek Omkar Satnaam", "Gajanana Shree", "Gayatri Mantra",
            "Ghar Me Padharo Gajananji", "Govind Bolo Hari Gopal Bolo", "Guru Brahma Guru Vishnu", "Hare Krishna Hare Rama", "Hari Om Namo Narayana", "He Naam Re Sabse Bada",
            "Jai Hanuman (Female)", "Jai Jai Raam Jai Shri Raam", "Jai Raghunandan Jai Siyaram", "Jhulelaal", "Kaal Kare Na Usaka", "Kanha Ne Manavo",
            "Kaun Kahate Hai Bhagvan", "Maha Mrityunjay Mantra", "Man Kun Bairaag Karega", "Man Mera Mandir", "Mangal Ki Seva  Meri Deva", "Mere Sar Pe Sada",
            "Nazar Tohe Lag Jayegi", "Om Chant", "Om Gajanan Namo Namah", "Om Gam Ganpataye Namo Namah", "Om Jai Lakshmi Mata", "Om Jai Shiv Omkara",
            "Om Namah Shivay", "Om Namo Hanumate", "Om Sai Namo Namah", "Om Venkateswara Namo Namah", "Pavan Tanay", "Prem Se Bolo Jai Matadi",
            "Raam Japo Ji Raam Japo", "Raam Naam", "Radhe Krishna Ki Jyoti", "Raghupati Raghav Raja Raam", "Sankatmochan Aap Ho", "Shantakaram Bhujagashayanam",
            "Shiv Tandav Stotram", "Sukhakarta Dukhaharta (Aarti)", "Shri Sai Devay Namah", "Shri Krishna Flute", "Shri Raam Jai Raam", "Shriman Narayan",
            "Shubh Prabhat Shlok", "Sudama Karib Aa Gaya Hai", "Swaminarayan Swaminarayan", "Taarif Teri Nikali Hai", "Tirumal Vaasa", "Vakratund Mahakay",
            "Waheguru Waheguru"};

    /**
     * Index into the three parallel arrays for the loaded track. Every set-as action reads it, so
     * it must stay in 0..54. The buttons change it only after playTrack has been called with the
     * new value.
     */
    private int currentIndex = 0;
    /**
     * Created once in onCreate and reused by every playTrack call through reset(). It becomes null
     * after stopAndReleasePlayer.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Only the progress loop posts to this handler, so the removeCallbacksAndMessages(null) calls
     * in playTrack and on the exit paths clear nothing but that loop.
     */
    private final Handler handler = new Handler();
    private Button prevButton;
    private Button playButton;
    private Button nextButton;
    private SeekBar progressBar;
    private TextView titleText;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TimeHelper timeHelper;
    private ImageView previewImage;
    private AppSession appSession;
    ImageView backButton, setAsButton;
    /**
     * Records whether playback should be running. It is set when a track starts or the play button
     * resumes, and cleared on a user pause or when a playing player is stopped. onPause pauses the
     * player without clearing it, so onResume and the dialog close paths restart playback only
     * when the user had not paused. Because it is static, its value outlives this activity
     * instance.
     */
    private static boolean playbackActive;
    private AdView bannerAd;
    private AdRequest adRequest;
    FrameLayout adContainer;
    Configuration configuration;
    /**
     * Each of these dialog fields holds the latest instance. A new Dialog object is built every
     * time the matching show method runs, and the listeners refer back to the field.
     */
    private Dialog optionsDialog;
    private Dialog promptDialog;
    private Dialog setAsDialog;
    /**
     * Action chosen in the options dialog: 1 ringtone, 2 alarm tone, 3 contact ringtone, 4
     * notification tone, 5 wallpaper. showSetAsDialog reads it for the confirm dialog's title and
     * for the branch its yes button runs. Values outside 1..5 match no branch.
     */
    private static int setAsMode;
    /**
     * Set by the load callback. It is cleared once the ad is shown, dismissed or fails to load.
     * showInterstitial goes straight to the options dialog whenever it is null.
     */
    private InterstitialAd interstitialAd;
    /**
     * Time of the last accepted tap, in SystemClock.elapsedRealtime milliseconds. The set-as
     * button ignores a tap within 1000 ms of it, and throttleClick advances it from every other
     * handler.
     */
    private long lastClickTime = 0;
    /**
     * Permission set chosen in onCreate by SDK level. The four tone entries of the options dialog
     * check it and request it with request code 1. Being static, it is shared by every instance of
     * this activity.
     */
    private static String[] requiredPermissions;
    /**
     * Display size in pixels, measured in setWallpaper. Both values start at 0 and keep the last
     * measured size between calls.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;

    // Update progress bar every 100ms
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads duration and position in milliseconds, writes both labels and the
            // bar, then reposts itself. The loop therefore continues until a caller removes
            // progressUpdater from the handler. It reads mediaPlayer without a null check, so
            // every path that releases the player also removes the loop.
            long totalDuration = mediaPlayer.getDuration();
            long currentPosition = mediaPlayer.getCurrentPosition();
            totalTimeText.setText(timeHelper.formatTime(totalDuration));
            currentTimeText.setText(timeHelper.formatTime(currentPosition));
            // The bar's max is set to 100 in onPrepared, so this value is a share of the track,
            // not a position in milliseconds.
            int progress = timeHelper.progressPercent(currentPosition, totalDuration);
            progressBar.setProgress(progress);
            // Reposting from inside run is what keeps the loop alive. At one run per 100 ms the
            // labels refresh about ten times a second.
            handler.postDelayed(this, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // This runs before any view or ad setup, so a crash later in onCreate already goes to
            // the custom handler. It becomes the default for every thread in the process that has
            // no handler of its own.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(MPA.this));

            setContentView(R.layout.amp);

            // Kept in a field but not read again within this class.
            configuration = getResources().getConfiguration();

            // One request object is reused for both the banner load and the interstitial load.
            adRequest = new AdRequest.Builder().build();

            adContainer = findViewById(R.id.ad_view_container);
            // The banner is built in code and placed as the only child of the container. Its size
            // is set later in loadBannerAd, before loadAd.
            bannerAd = new AdView(this);

            bannerAd.setAdUnitId(getString(R.string.banner_ad_id2));

            adContainer.removeAllViews();
            adContainer.addView(bannerAd);

            // With a connection, the placeholder background is cleared and the banner loads. The
            // interstitial is requested only while MA.interstitialShown is false. Without a
            // connection nothing loads and the container shows the placeholder image, so
            // showInterstitial later finds no ad and opens the options dialog directly.
            if (isNetworkConnected()) {
                adContainer.setBackgroundResource(0);

                loadBannerAd();
                if (!MA.interstitialShown) {
                    loadInterstitialAd();
                }
            } else {
                adContainer.setBackgroundResource(R.drawable.img_ads2);
            }

            // From API 33, READ_MEDIA_AUDIO replaces the two external storage permissions. Contact
            // read and write are requested at every level because mode 3 updates a contact row.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requiredPermissions = new String[]{
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.READ_MEDIA_AUDIO
                };
            } else {
                requiredPermissions = new String[]{
                        Manifest.permission.WRITE_CONTACTS,
                        Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }

            appSession = new AppSession(this);

            backButton = findViewById(R.id.ivB);

            setAsButton = findViewById(R.id.ivIn);

            previewImage = findViewById(R.id.ivWMP);
            prevButton = findViewById(R.id.btnPrev);
            playButton = findViewById(R.id.btnPlay);
            nextButton = findViewById(R.id.btnNext);
            progressBar = findViewById(R.id.spb);
            titleText = findViewById(R.id.tvST);
            currentTimeText = findViewById(R.id.tvCT);
            totalTimeText = findViewById(R.id.tvTT);

            // The starting index comes from the static MA.selectedIndex. It indexes all three
            // arrays, so it must lie within 0..54.
            currentIndex = MA.selectedIndex;
            mediaPlayer = new MediaPlayer();
            timeHelper = new TimeHelper();

            // Both listeners are attached before the first playTrack, so the first completion and
            // the first drag already reach this activity.
            progressBar.setOnSeekBarChangeListener(this);
            mediaPlayer.setOnCompletionListener(this);

            // This only starts asynchronous preparation. Playback, the title and the progress loop
            // begin in the onPrepared callback.
            playTrack(currentIndex);

            // The preview image is set here without waiting for preparation, so image and title
            // can briefly disagree until onPrepared writes the new title.
            previewImage.setBackgroundResource(wallpaperIds[currentIndex]);

            titleText.setSelected(true);

            prevButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Previous wraps around: at index 0 it plays the last track, index 54.
                        // playTrack takes the new index as its argument, so currentIndex is
                        // updated only after that call and then selects the matching image.
                        if (currentIndex > 0) {
                            playTrack(currentIndex - 1);
                            currentIndex = currentIndex - 1;

                            previewImage.setBackgroundResource(wallpaperIds[currentIndex]);
                        } else {
                            playTrack(rawSongIds.length - 1);
                            currentIndex = rawSongIds.length - 1;

                            previewImage.setBackgroundResource(wallpaperIds[currentIndex]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // The toggle follows the player's actual state. The icon shows what the
                        // next tap will do, and playbackActive records the user's choice so later
                        // resumes respect it. A null player, after release, makes the tap do
                        // nothing.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            playbackActive = false;
                            playButton.setBackgroundResource(R.drawable.btn_play);
                        } else if (mediaPlayer != null) {
                            mediaPlayer.start();
                            playbackActive = true;
                            playButton.setBackgroundResource(R.drawable.btn_pause);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Next wraps from the last index, 54, back to 0, mirroring the previous
                        // button.
                        if (currentIndex < rawSongIds.length - 1) {
                            playTrack(currentIndex + 1);
                            currentIndex = currentIndex + 1;

                            previewImage.setBackgroundResource(wallpaperIds[currentIndex]);
                        } else {
                            playTrack(0);
                            currentIndex = 0;

                            previewImage.setBackgroundResource(wallpaperIds[currentIndex]);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Leaving the screen pauses the banner, stops and releases the player, and
                        // then clears the progress loop. These steps run in one call on the main
                        // thread, so no loop run can fall between the release and the removal.
                        throttleClick();

                        if (bannerAd != null)
                            bannerAd.pause();

                        stopAndReleasePlayer();

                        handler.removeCallbacks(progressUpdater);
                        handler.removeCallbacksAndMessages(null);

                        finish();
                        // This uses the same slide animation as onBackPressed, so both ways out
                        // look alike.
                        overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            setAsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Taps within 1000 ms of the last recorded tap are dropped. The stored
                        // time advances only for accepted taps.
                        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                            return;
                        }
                        lastClickTime = SystemClock.elapsedRealtime();

                        showInterstitial();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Advances lastClickTime only when at least 1000 ms have passed since the stored value. The
     * early return leaves only this method, so callers go on with their own steps whichever branch
     * ran. Its effect shows on the next set-as tap, which compares against the same timestamp.
     */
    private void throttleClick() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
    }

    private void showInterstitial() {
        try {
            // The banner and the player are paused first, so nothing plays behind the ad or the
            // dialog. playbackActive is left as it was, so closing a later dialog can restart
            // playback.
            if (bannerAd != null) {
                bannerAd.pause();
            }

            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }
            }

            // The interstitial is shown only while an ad is loaded and MA.interstitialShown is
            // false. After a dismissal the flag is true, so every later tap goes straight to the
            // options dialog. The callback is attached right after show(); a dismissal and a
            // failure to show both continue to the options dialog.
            if ((interstitialAd != null) && (!MA.interstitialShown)) {
                interstitialAd.show(MPA.this);

                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // The reference is dropped so the same loaded ad is not shown again.
                        // Nothing in this class loads another one after onCreate.
                        if (interstitialAd != null)
                            interstitialAd = null;
                        MA.interstitialShown = true;
                        showOptionsDialog();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d("TAG", "The ad failed to show.");
                        showOptionsDialog();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        if (interstitialAd != null)
                            interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
            } else {
                showOptionsDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new full-screen, transparent dialog on every call and keeps it in optionsDialog,
     * which showPermissionDeniedDialog can also dismiss. Back presses and outside taps do not
     * close it. It stays until one of its entries or the permission-denied path dismisses it.
     */
    private void showOptionsDialog() {
        try {
            optionsDialog = new Dialog(
                    MPA.this,
                    android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

            optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            optionsDialog.setContentView(R.layout.dlg_touch);
            optionsDialog.setTitle("");
            optionsDialog.setCanceledOnTouchOutside(false);
            optionsDialog.setCancelable(false);
            optionsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            optionsDialog.show();

            LinearLayout ringtoneEntry = optionsDialog.findViewById(R.id.llsrt);
            ringtoneEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // setAsMode is written before any check. When a permission request
                        // interrupts, the dialog stays open, and the next tap on this entry
                        // repeats the whole sequence with the same mode.
                        setAsMode = 1;

                        // On API 23 and up, runtime permissions are checked first and
                        // WRITE_SETTINGS access second. If either is missing, the method returns
                        // with the dialog still open. The answer to the runtime request arrives in
                        // onRequestPermissionsResult with code 1, and the settings screen returns
                        // with code 2. Only when both are in place is the dialog dismissed and the
                        // confirm dialog shown. Below API 23 both checks are skipped.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isAnyPermissionMissing(MPA.this, requiredPermissions)) {
                                ActivityCompat.requestPermissions(MPA.this, requiredPermissions, 1);
                                return;
                            } else {
                                if (!Settings.System.canWrite(MPA.this)) {
                                    requestWriteSettings();
                                    return;
                                } else {
                                    optionsDialog.dismiss();
                                }
                            }
                        } else {
                            optionsDialog.dismiss();
                        }

                        showSetAsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout alarmEntry = optionsDialog.findViewById(R.id.llsat);
            alarmEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // Mode 2 uses the same gate as the ringtone entry. The confirm dialog
                        // turns it into setAlarmTone followed by the system's set-alarm screen.
                        setAsMode = 2;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isAnyPermissionMissing(MPA.this, requiredPermissions)) {
                                ActivityCompat.requestPermissions(MPA.this, requiredPermissions, 1);
                                return;
                            } else {
                                if (!Settings.System.canWrite(MPA.this)) {
                                    requestWriteSettings();
                                    return;
                                } else {
                                    optionsDialog.dismiss();
                                }
                            }
                        } else {
                            optionsDialog.dismiss();
                        }

                        showSetAsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout contactEntry = optionsDialog.findViewById(R.id.llscrt);
            contactEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // Mode 3 uses the same gate. The confirm dialog's yes button opens the
                        // contact picker, and the work continues in onActivityResult with request
                        // code 4.
                        setAsMode = 3;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isAnyPermissionMissing(MPA.this, requiredPermissions)) {
                                ActivityCompat.requestPermissions(MPA.this, requiredPermissions, 1);
                                return;
                            } else {
                                if (!Settings.System.canWrite(MPA.this)) {
                                    requestWriteSettings();
                                    return;
                                } else {
                                    optionsDialog.dismiss();
                                }
                            }
                        } else {
                            optionsDialog.dismiss();
                        }

                        showSetAsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout notificationEntry = optionsDialog.findViewById(R.id.llsnt);
            notificationEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // Mode 4 uses the same gate and leads to setNotificationTone.
                        setAsMode = 4;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (isAnyPermissionMissing(MPA.this, requiredPermissions)) {
                                ActivityCompat.requestPermissions(MPA.this, requiredPermissions, 1);
                                return;
                            } else {
                                if (!Settings.System.canWrite(MPA.this)) {
                                    requestWriteSettings();
                                    return;
                                } else {
                                    optionsDialog.dismiss();
                                }
                            }
                        } else {
                            optionsDialog.dismiss();
                        }

                        showSetAsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout wallpaperEntry = optionsDialog.findViewById(R.id.llsw);
            wallpaperEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // The wallpaper entry skips both permission checks and goes straight to
                        // the confirm dialog with mode 5.
                        setAsMode = 5;

                        optionsDialog.dismiss();

                        showSetAsDialog();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            LinearLayout closeEntry = optionsDialog.findViewById(R.id.llsc);
            closeEntry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        throttleClick();

                        // Closing restores what showInterstitial paused. The banner resumes, and
                        // playback restarts only if playbackActive shows that the user had been
                        // playing.
                        optionsDialog.dismiss();

                        if (bannerAd != null)
                            bannerAd.resume();

                        if (playbackActive) {
                            if (mediaPlayer != null)
                                mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NullPointerException npe) {
            // A null from findViewById or getWindow stops the setup at that point. show() has
            // already run, so the dialog can be visible with only the earlier entries wired.
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only a player that is playing, and in that case also clears playbackActive and shows
     * the play icon; a paused player is released with the flag untouched. The field is null
     * afterwards, so a second call does nothing.
     */
    private void stopAndReleasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playbackActive = false;
                playButton.setBackgroundResource(R.drawable.btn_play);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Posts the first run of the loop. In this class it is called from onPrepared and
     * onStopTrackingTouch, after playTrack or the drag handler has removed any earlier post, so
     * only one loop runs at a time.
     */
    public void scheduleProgressUpdates() {
        handler.postDelayed(progressUpdater, 100);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a track ends, the same index is prepared again. The current track therefore repeats
        // from the start until the user moves to another.
        playTrack(currentIndex);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the loop during a drag so its 100 ms updates do not overwrite the thumb position
        // the user is moving.
        handler.removeCallbacks(progressUpdater);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the 0..100 bar value to a position in milliseconds with TimeHelper, seeks there
        // and restarts the loop. Removing the loop again here covers a loop started during the
        // drag, for example by a track completing, so the restart leaves a single loop.
        handler.removeCallbacks(progressUpdater);
        int duration = mediaPlayer.getDuration();
        int currentPosition = timeHelper.progressToPosition(seekBar.getProgress(), duration);
        mediaPlayer.seekTo(currentPosition);
        scheduleProgressUpdates();
    }

    /**
     * Loads rawSongIds[index] and prepares it asynchronously. A raw resource is a slice of the
     * package file, so its start offset and declared length are passed with the descriptor, which
     * is closed right after setDataSource. reset() returns the player to idle so it accepts a new
     * source even while playing. Start, title, icon and loop all wait for onPrepared.
     */
    public void playTrack(int index) {
        // The descriptor is opened outside the try. An out-of-range index or a missing resource
        // therefore throws to the caller, and the catch below does not handle it.
        AssetFileDescriptor afd = getResources().openRawResourceFd(rawSongIds[index]);
        try {
            handler.removeCallbacks(progressUpdater);
            // Pending loop runs are cleared before reset(), so no run reads the player between
            // reset and preparation.
            handler.removeCallbacksAndMessages(null);

            mediaPlayer.reset();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
            afd.close();
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The title and pause icon change here, not at the call, so during preparation
                    // the screen still shows the previous title. setMax(100) matches the share
                    // that the progress loop writes.
                    mp.start();
                    playbackActive = true;
                    titleText.setText(songNames[index]);
                    playButton.setBackgroundResource(R.drawable.btn_pause);
                    progressBar.setProgress(0);
                    progressBar.setMax(100);
                    scheduleProgressUpdates();
                }
            });
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            // On any of these exceptions the player has already been reset and nothing plays. The
            // previous track does not resume.
            e.printStackTrace();
        }
    }

    private void showSetAsDialog() {
        try {
            // The banner is paused again here, covering arrival from any entry.
            if (bannerAd != null)
                bannerAd.pause();

            // Like the options dialog, this one ignores back presses and outside taps. Only its no
            // and yes buttons, or onActivityResult in mode 3, close it.
            setAsDialog = new Dialog(
                    MPA.this,
                    android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

            setAsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setAsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setAsDialog.setContentView(R.layout.dlg_set_as);
            setAsDialog.setTitle("");
            setAsDialog.setCanceledOnTouchOutside(false);
            setAsDialog.setCancelable(false);
            setAsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            setAsDialog.show();

            TextView setAsTitle = setAsDialog.findViewById(R.id.tvSetAs);
            // The title follows setAsMode. With any other value the layout's default text stays.
            if (setAsMode == 1) {
                setAsTitle.setText(getResources().getString(R.string.set_as_ttl));
            } else if (setAsMode == 2) {
                setAsTitle.setText(getResources().getString(R.string.set_as_ttl2));
            } else if (setAsMode == 3) {
                setAsTitle.setText(getResources().getString(R.string.set_as_ttl3));
            } else if (setAsMode == 4) {
                setAsTitle.setText(getResources().getString(R.string.set_as_ttl4));
            } else if (setAsMode == 5) {
                setAsTitle.setText(getResources().getString(R.string.set_as_ttl5));
            }

            Button noButton = setAsDialog.findViewById(R.id.btnno);
            noButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // No closes the dialog and restores the state paused before it: the banner
                        // resumes, and playback restarts if playbackActive is set.
                        throttleClick();

                        setAsDialog.dismiss();

                        if (bannerAd != null)
                            bannerAd.resume();

                        if (playbackActive) {
                            if (mediaPlayer != null)
                                mediaPlayer.start();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            Button yesButton = setAsDialog.findViewById(R.id.btnyes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The new thread only posts a Runnable back to the UI thread. Every step
                    // below, including the file copies and MediaStore writes, runs on the main
                    // thread.
                    new Thread() {
                        public void run() {
                            MPA.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        throttleClick();

                                        // Mode 1 shows its toast only when setRingtone returns
                                        // true. The dialog closes and playback state is restored
                                        // whatever the result.
                                        if (setAsMode == 1) {
                                            if (setRingtone(rawSongIds[currentIndex])) {
                                                Toast.makeText(getApplicationContext(), "Ringtone has been set!", Toast.LENGTH_SHORT).show();
                                            }

                                            setAsDialog.dismiss();

                                            if (bannerAd != null)
                                                bannerAd.resume();

                                            if (playbackActive) {
                                                if (mediaPlayer != null)
                                                    mediaPlayer.start();
                                            }
                                        } else if (setAsMode == 2) {
                                            // Mode 2 also opens the system's set-alarm screen. An
                                            // application Context needs FLAG_ACTIVITY_NEW_TASK to
                                            // start an activity, and a missing clock app is caught
                                            // and only logged.
                                            if (setAlarmTone(rawSongIds[currentIndex])) {
                                                Toast.makeText(getApplicationContext(), "Alarm tone has been set!", Toast.LENGTH_SHORT).show();
                                            }

                                            setAsDialog.dismiss();

                                            if (playbackActive) {
                                                if (mediaPlayer != null)
                                                    mediaPlayer.start();
                                            }

                                            try {
                                                Intent i = new Intent(AlarmClock.ACTION_SET_ALARM);
                                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                getApplicationContext().startActivity(i);
                                            } catch (ActivityNotFoundException ex) {
                                                ex.printStackTrace();
                                            }
                                        } else if (setAsMode == 3) {
                                            // Mode 3 leaves the confirm dialog open.
                                            // onActivityResult closes it after a contact has been
                                            // picked and updated.
                                            pickContact();
                                        } else if (setAsMode == 4) {
                                            if (setNotificationTone(rawSongIds[currentIndex])) {
                                                Toast.makeText(getApplicationContext(), "Notification tone has been set!", Toast.LENGTH_SHORT).show();
                                            }

                                            setAsDialog.dismiss();

                                            if (bannerAd != null)
                                                bannerAd.resume();

                                            if (playbackActive) {
                                                if (mediaPlayer != null)
                                                    mediaPlayer.start();
                                            }
                                        } else if (setAsMode == 5) {
                                            // Mode 5 closes the dialog even when setWallpaper
                                            // fails. That method catches its own errors and shows
                                            // its toast only on success.
                                            setWallpaper();

                                            setAsDialog.dismiss();

                                            if (bannerAd != null)
                                                bannerAd.resume();

                                            if (playbackActive) {
                                                if (mediaPlayer != null)
                                                    mediaPlayer.start();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }.start();
                }
            });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            // Code 2 comes from requestWriteSettings and only reports whether WRITE_SETTINGS
            // access is now granted. The user must tap the option again to continue.
            if (requestCode == 2) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(this)) {
                        Toast.makeText(this, "System settings changed, Please click again for use it!", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "Please enable system settings for use it!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == 4) {
                // Code 4 with RESULT_OK repeats the copy-and-register steps of setRingtone into
                // the Ringtones directory without changing the device default. It then sets the
                // new row as the picked contact's ringtone. Any other result leaves the confirm
                // dialog open.
                if (resultCode == RESULT_OK) {
                    ContentResolver resolver;
                    ContentValues values;
                    Uri uri = null;

                    InputStream inputStream = getBaseContext().getResources().openRawResource(rawSongIds[currentIndex]);

                    byte[] fileBytes = null;
                    try {
                        // The buffer is sized by available() and filled by a single read(). An
                        // IOException ends the assignment silently, with the dialog still open.
                        fileBytes = new byte[inputStream.available()];
                        inputStream.read(fileBytes);
                        inputStream.close();
                    } catch (IOException e) {
                        return;
                    }

                    // The file name is the title plus ".mp3". For index 0, for example, it is
                    // "Bheja Hai Bulawa.mp3" in the app's external Ringtones directory,
                    // overwritten if it already exists.
                    String name_file = songNames[currentIndex] + ".mp3";
                    String folderName = Environment.DIRECTORY_RINGTONES;
                    File destFile = new File(getExternalFilesDir(folderName), name_file);
                    String savePath = destFile.getPath();
                    try {
                        if (!destFile.exists()) {
                            destFile.createNewFile();
                        }

                        FileOutputStream fos = new FileOutputStream(savePath);
                        fos.write(fileBytes);
                        fos.flush();
                        fos.close();
                    } catch (FileNotFoundException e) {
                        return;
                    } catch (IOException e) {
                        return;
                    }
                    // Asks the media scanner to index the saved copy.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

                    File sourceFile = new File(savePath);
                    resolver = getApplicationContext().getContentResolver();
                    values = new ContentValues();

                    // On Q and later the row is described by RELATIVE_PATH, and the bytes are
                    // written later through the returned URI. Before Q, the DATA column points the
                    // row at the copied file directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
                    } else {
                        values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, name_file);
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                    }
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

                    // Before Q, an older row with the same file path is deleted first, so repeated
                    // assignments reuse one row per file. On Q, rows whose TITLE equals the song
                    // name are removed, with the name quoted inside the selection; from R the same
                    // match uses a bound argument.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
                        if (contentUri != null)
                            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + sourceFile.getAbsolutePath() + "\"", null);

                        if (contentUri != null) {
                            uri = resolver.insert(contentUri, values);

                        }
                    } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                        resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = \"" + songNames[currentIndex] + "\"", null);
                        uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    } else {
                        resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = ?", new String[]{songNames[currentIndex]});
                        uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    }
                    // Only on Q and later, and only when a row was created, is the saved file
                    // copied into it. Failures in this copy are logged or ignored, and the contact
                    // step still runs.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && uri != null) {
                        try (OutputStream out = resolver.openOutputStream(uri)) {
                            byte[] savedBytes = new byte[(int) sourceFile.length()];

                            try {
                                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
                                bufferedInputStream.read(savedBytes, 0, savedBytes.length);
                                bufferedInputStream.close();

                                out.write(savedBytes);
                                out.close();
                                out.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }

                    // The picked contact's URI supplies two things: its last path segment, which
                    // is stored under RAW_CONTACT_ID, and the _ID and DISPLAY_NAME read from the
                    // first row of one query.
                    Uri contactData = intent.getData();
                    String lookupKey = null;
                    if (contactData != null)
                        lookupKey = contactData.getLastPathSegment();

                    String[] projection = new String[]{
                            ContactsContract.Contacts._ID,
                            ContactsContract.Contacts.DISPLAY_NAME,
                            ContactsContract.Contacts.HAS_PHONE_NUMBER};

                    Cursor cur = null;
                    if (contactData != null) {
                        cur = resolver.query(contactData, projection, null, null, null);
                    }

                    // If the cursor has no row, getString throws, and the outer catch ends the
                    // method before the update, leaving the confirm dialog open.
                    if (cur != null)
                        cur.moveToFirst();

                    String contactId = null;
                    if (cur != null)
                        contactId = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

                    String displayName = null;
                    if (cur != null)
                        displayName = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));

                    // The update targets the Contacts row built from _ID. CUSTOM_RINGTONE is added
                    // only when a MediaStore row was created; without one, the update carries just
                    // the RAW_CONTACT_ID value.
                    Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                    if (cur != null)
                        cur.close();

                    ContentValues contactValues = new ContentValues();
                    contactValues.put(ContactsContract.Data.RAW_CONTACT_ID, lookupKey);
                    if (uri != null)
                        contactValues.put(ContactsContract.Data.CUSTOM_RINGTONE, uri.toString());

                    resolver.update(contactUri, contactValues, null, null);

                    // The toast names whatever DISPLAY_NAME the query returned. A null name is
                    // printed as "null" by string concatenation.
                    Toast.makeText(MPA.this, "Ringtone assigned to: " + displayName, Toast.LENGTH_LONG).show();

                    // Closing mirrors the other set-as branches: the dialog first, then the
                    // banner, then playback if playbackActive is set.
                    setAsDialog.dismiss();

                    if (bannerAd != null)
                        bannerAd.resume();

                    if (playbackActive) {
                        if (mediaPlayer != null)
                            mediaPlayer.start();
                    }
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system screen for this package's modify-system-settings access with request code
     * 2, after a toast naming the app label. When access is already granted it does nothing. So
     * after onRequestPermissionsResult grants the runtime permissions, the user still has to tap
     * the option again.
     */
    private void requestWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                Toast.makeText(this, "Please enable this permission for " + getApplicationInfo().loadLabel(getPackageManager()).toString(), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Launches the system contact picker. The result comes back in onActivityResult as request
     * code 4.
     */
    private void pickContact() {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 4);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the track at rawSongIds[currentIndex] into app storage, registers it in MediaStore as
     * a ringtone and makes it the default ringtone. Returns false if the read, the file write or
     * the copy into the new row fails, or on a NullPointerException in the first block. A failure
     * to change the system setting is only logged, and true is still returned.
     */
    public boolean setRingtone(int id) {
        ContentResolver resolver;
        ContentValues values;
        File sourceFile;
        Uri uri = null;

        try {
            // The whole resource is read into memory. The buffer is sized by available() and
            // filled by a single read().
            InputStream inputStream = getBaseContext().getResources().openRawResource(rawSongIds[currentIndex]);

            byte[] fileBytes = null;
            try {
                fileBytes = new byte[inputStream.available()];
                inputStream.read(fileBytes);
                inputStream.close();
            } catch (IOException e) {
                return false;
            }

            // A copy goes into the app's own external Ringtones directory. Before Q that
            // file is the one the media row points at; on Q and later it is only the source for
            // the copy into the shared collection.
            String name_file = songNames[currentIndex] + ".mp3";
            String folderName = Environment.DIRECTORY_RINGTONES;
            File destFile = new File(getExternalFilesDir(folderName), name_file);
            String savePath = destFile.getPath();
            try {
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(savePath);
                fos.write(fileBytes);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
            // Asks the media scanner to index the copy just written.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

            sourceFile = new File(savePath);
            resolver = getApplicationContext().getContentResolver();
            values = new ContentValues();

            // Q and later describe the row by name, type and relative folder, with no file path.
            // Before Q the DATA column carries the copy's absolute path, and TITLE includes the
            // .mp3 suffix.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, name_file);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            }
            // IS_RINGTONE lists the row among ringtones in system pickers.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);

            // Before Q the row refers to the copied file through DATA, so no bytes are written to
            // the URI. The default is set at once, and the method returns true even when
            // contentUri or the insert result was null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
                if (contentUri != null)
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + sourceFile.getAbsolutePath() + "\"", null);

                if (contentUri != null) {
                    uri = resolver.insert(contentUri, values);
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                getApplicationContext(),
                                RingtoneManager.TYPE_RINGTONE,
                                uri
                        );
                        if (uri != null)
                            Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return true;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = \"" + songNames[currentIndex] + "\"", null);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = ?", new String[]{songNames[currentIndex]});
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            }
            // A null insert result returns true here without copying bytes or changing the
            // setting.
            if (uri == null) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }

        // On Q and later the inserted row has no content yet. The copied file is read whole into
        // memory, with its length cast to int, and written through the resolver's stream.
        // try-with-resources closes the stream on every path, and any exception returns false
        // before the default is changed.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            byte[] savedBytes = new byte[(int) sourceFile.length()];

            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
                bufferedInputStream.read(savedBytes, 0, savedBytes.length);
                bufferedInputStream.close();

                out.write(savedBytes);
                out.close();
                out.flush();
            } catch (IOException e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        // Points the default ringtone at the new row through RingtoneManager and also writes the
        // same URI to Settings.System.RINGTONE. Both writes need WRITE_SETTINGS access, which the
        // options dialog checked first. Anything thrown is logged, and true is still returned.
        try {
            RingtoneManager.setActualDefaultRingtoneUri(
                    getApplicationContext(),
                    RingtoneManager.TYPE_RINGTONE,
                    uri
            );
            Settings.System.putString(resolver, Settings.System.RINGTONE, uri.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Same sequence and return rules as setRingtone, with three differences: the copy goes to the
     * Notifications directory, the row is flagged IS_NOTIFICATION, and the default changed is
     * TYPE_NOTIFICATION together with NOTIFICATION_SOUND.
     */
    private boolean setNotificationTone(int id) {
        ContentResolver resolver;
        ContentValues values;
        File sourceFile;
        Uri uri = null;

        try {
            InputStream inputStream = getBaseContext().getResources().openRawResource(rawSongIds[currentIndex]);

            byte[] fileBytes = null;
            try {
                fileBytes = new byte[inputStream.available()];
                inputStream.read(fileBytes);
                inputStream.close();
            } catch (IOException e) {
                return false;
            }

            String name_file = songNames[currentIndex] + ".mp3";
            // The notification copy has its own folder, so it does not overwrite a ringtone or
            // alarm copy of the same title.
            String folderName = Environment.DIRECTORY_NOTIFICATIONS;
            File destFile = new File(getExternalFilesDir(folderName), name_file);
            String savePath = destFile.getPath();
            try {
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(savePath);
                fos.write(fileBytes);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

            sourceFile = new File(savePath);
            resolver = getApplicationContext().getContentResolver();
            values = new ContentValues();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, name_file);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            }
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);

            // Before Q the default is set right after the insert and true is returned, as in
            // setRingtone.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
                if (contentUri != null)
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + sourceFile.getAbsolutePath() + "\"", null);

                if (contentUri != null) {
                    uri = resolver.insert(contentUri, values);
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                getApplicationContext(),
                                RingtoneManager.TYPE_NOTIFICATION,
                                uri
                        );
                        if (uri != null)
                            Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, uri.toString());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return true;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = \"" + songNames[currentIndex] + "\"", null);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = ?", new String[]{songNames[currentIndex]});
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            }
            // A null insert result returns true without copying or changing the notification
            // setting.
            if (uri == null) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }

        // Copies the saved file into the new row. Any failure returns false before the default
        // changes.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            byte[] savedBytes = new byte[(int) sourceFile.length()];

            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
                bufferedInputStream.read(savedBytes, 0, savedBytes.length);
                bufferedInputStream.close();

                out.write(savedBytes);
                out.close();
                out.flush();
            } catch (IOException e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            // Sets the default notification sound and the NOTIFICATION_SOUND setting to the new
            // row. A failure here is only logged.
            RingtoneManager.setActualDefaultRingtoneUri(
                    getApplicationContext(),
                    RingtoneManager.TYPE_NOTIFICATION,
                    uri
            );
            Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, uri.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Same sequence and return rules as setRingtone, with the copy in the Alarms directory, the
     * row flagged IS_ALARM, and TYPE_ALARM together with ALARM_ALERT as the defaults changed. The
     * confirm dialog opens the set-alarm screen after this returns.
     */
    private boolean setAlarmTone(int id) {
        ContentResolver resolver;
        ContentValues values;
        File sourceFile;
        Uri uri = null;

        try {
            InputStream inputStream = getBaseContext().getResources().openRawResource(rawSongIds[currentIndex]);

            byte[] fileBytes = null;
            try {
                fileBytes = new byte[inputStream.available()];
                inputStream.read(fileBytes);
                inputStream.close();
            } catch (IOException e) {
                return false;
            }

            String name_file = songNames[currentIndex] + ".mp3";
            String folderName = Environment.DIRECTORY_ALARMS;
            File destFile = new File(getExternalFilesDir(folderName), name_file);
            String savePath = destFile.getPath();
            try {
                if (!destFile.exists()) {
                    destFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(savePath);
                fos.write(fileBytes);
                fos.flush();
                fos.close();
            } catch (FileNotFoundException e) {
                return false;
            } catch (IOException e) {
                return false;
            }
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(destFile)));

            sourceFile = new File(savePath);
            resolver = getApplicationContext().getContentResolver();
            values = new ContentValues();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, folderName);
            } else {
                values.put(MediaStore.MediaColumns.DATA, sourceFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, name_file);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name_file);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
            }
            values.put(MediaStore.Audio.Media.IS_ALARM, true);

            // Before Q the default is set right after the insert and true is returned.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(sourceFile.getAbsolutePath());
                if (contentUri != null)
                    resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=\"" + sourceFile.getAbsolutePath() + "\"", null);

                if (contentUri != null) {
                    uri = resolver.insert(contentUri, values);
                    try {
                        RingtoneManager.setActualDefaultRingtoneUri(
                                getApplicationContext(),
                                RingtoneManager.TYPE_ALARM,
                                uri
                        );
                        if (uri != null)
                            Settings.System.putString(resolver, Settings.System.ALARM_ALERT, uri.toString());
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                return true;
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = \"" + songNames[currentIndex] + "\"", null);
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            } else {
                resolver.delete(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), MediaStore.MediaColumns.TITLE + " = ?", new String[]{songNames[currentIndex]});
                uri = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
            }
            // A null insert result returns true without copying or changing the alarm setting.
            if (uri == null) {
                return true;
            }
        } catch (NullPointerException e) {
            return false;
        }

        // Copies the saved file into the new row. Any failure returns false before the default
        // changes.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            byte[] savedBytes = new byte[(int) sourceFile.length()];

            try {
                BufferedInputStream bufferedInputStream = new BufferedInputStream(new FileInputStream(sourceFile));
                bufferedInputStream.read(savedBytes, 0, savedBytes.length);
                bufferedInputStream.close();

                out.write(savedBytes);
                out.close();
                out.flush();
            } catch (IOException e) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }

        try {
            // Sets the default alarm sound and the ALARM_ALERT setting to the new row. A failure
            // here is only logged.
            RingtoneManager.setActualDefaultRingtoneUri(
                    getApplicationContext(),
                    RingtoneManager.TYPE_ALARM,
                    uri
            );
            Settings.System.putString(resolver, Settings.System.ALARM_ALERT, uri.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Derives the banner width in dp from the full display width: widthPixels divided by density,
     * truncated. For example, 1080 px at density 2.625 gives 411 dp. The anchored adaptive size
     * for the current orientation is then built from that width.
     */
    private AdSize getAdSize() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        int adWidth = (int) (outMetrics.widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (bannerAd != null)
            bannerAd.resume();

        // Restarts the player only when playbackActive is set. A track the user paused stays
        // paused after returning, while one paused by onPause resumes. appSession.update() runs on
        // every resume.
        if (playbackActive) {
            if (mediaPlayer != null)
                mediaPlayer.start();
        }

        appSession.update();
    }

    @Override
    protected void onPause() {
        if (bannerAd != null)
            bannerAd.pause();

        // Pauses without clearing playbackActive, which is what lets onResume restart playback.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        appSession.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (bannerAd != null)
            bannerAd.destroy();

        // The banner is destroyed and the player released before the loop is cleared. Both happen
        // in one call on the main thread, so no loop run can fall between them.
        stopAndReleasePlayer();

        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacksAndMessages(null);

        appSession.update();

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Same teardown as the back button. The banner is paused, not destroyed, and onDestroy
        // destroys it later.
        if (bannerAd != null)
            bannerAd.pause();
        stopAndReleasePlayer();
        handler.removeCallbacks(progressUpdater);
        handler.removeCallbacksAndMessages(null);
        super.onBackPressed();
        overridePendingTransition(R.anim.s_left_in, R.anim.s_right_out);
    }

    /**
     * The adaptive size is set before loadAd, which needs a size. This runs only after the banner
     * has been added to its container in onCreate.
     */
    private void loadBannerAd() {
        AdSize adSize = getAdSize();
        bannerAd.setAdSize(adSize);
        bannerAd.loadAd(adRequest);
    }

    private void loadInterstitialAd() {
        // The result arrives asynchronously. Until onAdLoaded runs, interstitialAd stays null and
        // a set-as tap opens the options dialog directly.
        InterstitialAd.load(
                MPA.this,
                getResources().getString(R.string.interstitial_ad_id2),
                adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        interstitialAd = null;
                    }
                }
        );
    }

    /**
     * Reports true only when an active network exists and reports itself connected. A missing
     * ConnectivityManager counts as offline.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } else
            return false;
    }

    /**
     * Returns true at the first permission that is not granted, so later entries are not checked.
     * An empty list returns false. With READ_CONTACTS granted and WRITE_CONTACTS denied, for
     * example, the first check already returns true.
     */
    private boolean isAnyPermissionMissing(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Any denial clears allGranted. A denial for which no rationale may be shown (the "don't ask
     * again" state) sets neverAskAgain and opens the dialog that points to app settings. Only when
     * every result is granted does the flow go on to WRITE_SETTINGS. An empty grantResults leaves
     * allGranted true, which also reaches requestWriteSettings.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean allGranted = true;
        boolean neverAskAgain = false;
        switch (requestCode) {
            // Code 1 is the only request code this class passes to requestPermissions.
            case 1:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!shouldShowRequestPermissionRationale(permissions[i])) {
                                neverAskAgain = true;
                            } else {
                                Toast.makeText(this, "Permission denied, Please allow permission for use it!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, "Permission denied, Please allow permission for use it!", Toast.LENGTH_LONG).show();
                        }
                        allGranted = false;
                    }
                }
                // One result can produce both the settings prompt and a toast, when some denials
                // still allow a rationale and others do not.
                if (neverAskAgain) {
                    showPermissionDeniedDialog();
                }
                if (allGranted) {
                    requestWriteSettings();
                }
                break;
        }
    }

    /**
     * Closes the options dialog and shows a prompt that leads to the app's settings page. Unlike
     * the other dialogs, this one can be closed by back or an outside tap. Only a
     * NullPointerException is caught here, so other exceptions reach onRequestPermissionsResult.
     */
    private void showPermissionDeniedDialog() {
        try {
            optionsDialog.dismiss();
            promptDialog = new Dialog(
                    MPA.this,
                    android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);

            promptDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            promptDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            promptDialog.setContentView(R.layout.dlg_naa);
            promptDialog.setTitle("");
            promptDialog.setCanceledOnTouchOutside(true);
            promptDialog.setCancelable(true);
            promptDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            promptDialog.show();

            ImageView close = promptDialog.findViewById(R.id.ivC);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        promptDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            Button settings = promptDialog.findViewById(R.id.btnS);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Settings opens first and the prompt is dismissed after. The options
                        // dialog was already closed, so returning from settings leaves only the
                        // player screen, and the user must tap set-as again.
                        openAppDetailsSettings();
                        promptDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Opens this package's details page in system settings. NEW_TASK puts it in its own task, and
     * NO_HISTORY with EXCLUDE_FROM_RECENTS keeps it out of the back stack and the recents list
     * once the user leaves.
     */
    private void openAppDetailsSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the current image, scales it to the display size and sets it as the system
     * wallpaper, with a toast only on success. Errors are logged, and the caller closes its dialog
     * whatever the result.
     */
    private void setWallpaper() {
        try {
            WallpaperManager myWallpaperManager
                    = WallpaperManager.getInstance(getApplicationContext());

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();

            // If getSize fails, the size fields keep their previous values, which are 0 on first
            // use. Scaling to a 0 size then throws, and the outer catch ends the method with no
            // toast.
            try {
                display.getSize(size);
                screenWidth = size.x;
                screenHeight = size.y;
            } catch (Exception e) {
                e.printStackTrace();
            }

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperIds[currentIndex]);

            // The bitmap is scaled with filtering to exactly the measured size. A source image
            // with a different aspect ratio is stretched, not cropped.
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);

            // One offset step and desired dimensions equal to the measured size tell the wallpaper
            // manager the image covers a single screen.
            myWallpaperManager.setWallpaperOffsetSteps(1, 1);
            myWallpaperManager.suggestDesiredDimensions(screenWidth, screenHeight);

            try {
                myWallpaperManager.setBitmap(resizedBitmap);
                Toast.makeText(MPA.this, "Wallpaper has been set!", Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
