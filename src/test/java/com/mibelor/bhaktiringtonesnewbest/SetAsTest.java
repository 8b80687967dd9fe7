/*
 * Covers the set-as menu end to end: ringtone, alarm, notification and per-contact tones,
 * wallpaper, the no button, and both permission paths. Setup registers a media-store provider and
 * marks the interstitial as shown, so a tap opens the menu directly. setAs waits for work posted
 * back to the main looper before the checks read files, settings, provider rows and toasts. Two
 * nested providers play the device's media store and contacts.
 */
package com.mibelor.bhaktiringtonesnewbest;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Environment;
import android.provider.AlarmClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

public class SetAsTest extends AppTestBase {

    /**
     * The three runtime permissions the tone actions ask for, in the order the permission results
     * below use.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS, Manifest.permission.READ_MEDIA_AUDIO};

    Application app;
    ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The menu opens at once, with no interstitial before it.
        MA.interstitialShown = true;
        // Registers Media under MediaStore's authority, so MPA's inserts, deletes and file opens
        // on media URIs reach it.
        Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY);
    }

    /**
     * Opens the player at the first track, then its menu, and picks the entry.
     */
    static MPA pickFromMenu(int entry) {
        MPA mpa = startPlayer(0);
        click(mpa, R.id.ivIn);
        // Both clicks go through at once: the interstitial flag is already set, so the menu is the
        // latest dialog right after the first tap.
        click(ShadowDialog.getLatestDialog(), entry);
        return mpa;
    }

    /**
     * Picks the entry, answers "yes" in the confirm dialog and waits for the work it hands to the
     * main thread.
     */
    MPA setAs(int entry) throws InterruptedException {
        MPA mpa = pickFromMenu(entry);
        click(ShadowDialog.getLatestDialog(), R.id.btnyes);
        // Polls up to 500 times at 10 ms each, about 5 s, until another thread posts to the main
        // looper. If nothing is posted in time, the loop simply ends and the checks fail on
        // missing results.
        for (int i = 0; i < 500 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // Runs whatever was posted, on the test thread.
        shadowOf(getMainLooper()).idle();
        return mpa;
    }

    /**
     * The first track's bytes stand in the app's folder as "<title>.mp3" and in the media-store row.
     */
    void assertSaved(String folder, String mediaRow) throws IOException {
        byte[] track;
        // br03 is the raw track for index 0, as the player tests show.
        try (InputStream in = app.getResources().openRawResource(R.raw.br03)) {
            track = in.readAllBytes();
        }
        // The file goes into the app's own external files folder of the given type and is named
        // after the title.
        File saved = new File(app.getExternalFilesDir(folder), "Bheja Hai Bulawa.mp3");
        assertArrayEquals(track, Files.readAllBytes(saved.toPath()));
        // The settings value must be a row under the primary external audio collection, and that
        // row must read back the same bytes. This proves both the file and the row were written.
        assertTrue(mediaRow.startsWith(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()));
        try (InputStream in = resolver.openInputStream(Uri.parse(mediaRow))) {
            assertArrayEquals(track, in.readAllBytes());
        }
    }

    @Test
    public void yesSavesTheTrackAsTheDefaultRingtone() throws Exception {
        // Granting first lets the action skip the permission request and run straight through.
        shadowOf(app).grantPermissions(PERMISSIONS);
        setAs(R.id.llsrt);

        // Settings.System.RINGTONE holds the media row's URI as a string.
        assertSaved(Environment.DIRECTORY_RINGTONES, Settings.System.getString(resolver, Settings.System.RINGTONE));
        // The test's first insert is the media row for the saved file.
        ContentValues row = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("Bheja Hai Bulawa.mp3", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertEquals("Ringtone has been set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noClosesTheConfirmAndResumesPlayback() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        MPA mpa = pickFromMenu(R.id.llsrt);
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog shows the set_as_ttl text.
        assertEquals(mpa.getString(R.string.set_as_ttl), ((TextView) confirm.findViewById(R.id.tvSetAs)).getText().toString());

        click(confirm, R.id.btnno);
        assertFalse(confirm.isShowing());
        assertTrue(player(mpa).isPlaying());
        // No is a plain cancel: nothing is written to settings.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
    }

    @Test
    public void yesSavesTheAlarmToneAndOpensTheClock() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        setAs(R.id.llsat);

        assertSaved(Environment.DIRECTORY_ALARMS, Settings.System.getString(resolver, Settings.System.ALARM_ALERT));
        assertEquals("Alarm tone has been set!", ShadowToast.getTextOfLatestToast());
        // Setting the alarm tone also starts an ACTION_SET_ALARM activity.
        assertEquals(AlarmClock.ACTION_SET_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void yesSavesTheNotificationTone() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        setAs(R.id.llsnt);

        assertSaved(Environment.DIRECTORY_NOTIFICATIONS, Settings.System.getString(resolver, Settings.System.NOTIFICATION_SOUND));
        assertEquals("Notification tone has been set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePickedContactGetsTheTrackAsItsRingtone() throws Exception {
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Registers Contacts under the contacts authority so the pick's lookup and update land
        // there.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        MPA mpa = setAs(R.id.llscrt);

        // For the contact action, confirming opens a contact picker and waits for its result.
        ShadowActivity.IntentForResult pick = shadowOf(mpa).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // Answers the pick with contact 5's URI, as a picker would.
        shadowOf(mpa).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5")));

        // The update goes to the picked contact, and its CUSTOM_RINGTONE is the media row of the
        // saved file.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "5"), contacts.updated);
        assertSaved(Environment.DIRECTORY_RINGTONES, contacts.values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
        // The name in the toast comes from the contacts query, whose only row is Asha.
        assertEquals("Ringtone assigned to: Asha", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wallpaperNeedsNoPermissionAndFillsTheDisplay() throws Exception {
        // No permissions are granted here, so the wallpaper action must not ask for any.
        MPA mpa = setAs(R.id.llsw);

        assertNull(shadowOf(mpa).getLastRequestedPermission());
        Point size = new Point();
        mpa.getWindowManager().getDefaultDisplay().getSize(size);
        // The stored bitmap has exactly the display's width and height.
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals(size.x, wallpaper.getWidth());
        assertEquals(size.y, wallpaper.getHeight());
        assertEquals("Wallpaper has been set!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedPermissionsToastOrPointToTheAppSettings() {
        MPA mpa = pickFromMenu(R.id.llsrt);
        // Without grants, picking the ringtone entry requests permissions with request code 1.
        assertEquals(1, shadowOf(mpa).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        // With a rationale possible for every permission, a denial only shows a toast. The latest
        // dialog has no btnS, so no settings prompt appeared.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CONTACTS, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, true);
        mpa.onRequestPermissionsResult(1, PERMISSIONS, denied);
        assertEquals("Permission denied, Please allow permission for use it!", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnS));

        // With READ_MEDIA_AUDIO no longer able to show a rationale, the same denial opens a dialog
        // whose btnS leads to the app's details page.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_AUDIO, false);
        mpa.onRequestPermissionsResult(1, PERMISSIONS, denied);
        click(ShadowDialog.getLatestDialog(), R.id.btnS);
        Intent settings = shadowOf(mpa).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this package, so the settings page opens on this app.
        assertEquals("package:" + mpa.getPackageName(), settings.getDataString());
    }

    @Test
    public void grantedPermissionsLeadToModifySystemSettingsAndItsAnswerToasts() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op to errored, so the app may not modify system settings
        // even after the runtime grants.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MPA mpa = pickFromMenu(R.id.llsrt);

        shadowOf(app).grantPermissions(PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Granted results lead to the modify-system-settings screen, with request code 2 and a
        // toast asking the user to enable it.
        mpa.onRequestPermissionsResult(1, PERMISSIONS, granted);
        ShadowActivity.IntentForResult writeSettings = shadowOf(mpa).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.intent.getAction());
        assertEquals(2, writeSettings.requestCode);
        assertEquals("Please enable this permission for Bhakti Ringtones", ShadowToast.getTextOfLatestToast());

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(),
                app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // A canceled result still gives the "click again" toast once the op is allowed. So the
        // outcome follows the op's mode, not the result code.
        shadowOf(mpa).receiveResult(writeSettings.intent, Activity.RESULT_CANCELED, null);
        assertEquals("System settings changed, Please click again for use it!", ShadowToast.getTextOfLatestToast());
        // Nothing is set yet: the user has to pick again, and the menu with llsrt is still the
        // latest dialog.
        assertNull(Settings.System.getString(resolver, Settings.System.RINGTONE));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.llsrt));
    }

    /**
     * The device's media store: Robolectric's own, except that a delete by selection on a whole
     * table removes the rows that match, and none is no error, as on a device.
     */
    public static class Media extends ContentProvider {
        /**
         * Taken when the object is built, before create registers this class under the same
         * authority. It is therefore the provider Robolectric already had, and the calls below
         * don't loop back here.
         */
        final ContentProvider store = ShadowContentResolver.getProvider(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return store.query(uri, projection, selection, args, order);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return store.update(uri, values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return store.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return store.insert(uri, values);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return store.openFile(uri, mode);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            // Finds the ids that match and deletes each one through its own row URI, adding up the
            // counts; with no match it returns 0. try-with-resources closes the cursor even if a
            // delete throws.
            try (Cursor rows = store.query(uri, new String[]{MediaStore.MediaColumns._ID}, selection, args, null)) {
                while (rows.moveToNext()) {
                    // withAppendedId adds the id as a last path segment: the table URI plus id 12
                    // gives the same URI ending in /12.
                    deleted += store.delete(ContentUris.withAppendedId(uri, rows.getLong(0)), null, null);
                }
            }
            return deleted;
        }
    }

    /**
     * The device's contacts, with one contact, "Asha" (id 5). Records the last update.
     */
    public static class Contacts extends ContentProvider {
        /**
         * Both stay null until MPA updates a contact, and the test reads them after the pick.
         */
        Uri updated;
        ContentValues values;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query returns this one row, whatever its URI or selection. addRow throws
            // unless the projection has exactly three columns, and the values fill them in order.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"5", "Asha", "1"});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            this.updated = uri;
            this.values = values;
            // Reports one row updated, whatever the URI.
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }
}
