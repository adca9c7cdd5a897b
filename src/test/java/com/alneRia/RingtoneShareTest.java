/*
 * Drives the full screens Audio600961 and Audio600967 through their row context menus and options
 * menu to set a track as ringtone, notification or alarm sound and to share it. start builds a
 * screen, runs the host and lays out the recycler at 720 by 1280, so its rows exist as child views
 * that can be long-pressed. choose opens a row's context menu, which appears as the latest dialog,
 * and clicks the entry whose text matches. defaultSound follows the system default sound's URI
 * into the media store to find its file. assertDefault checks that file's folder under external
 * storage and its bytes. Storage permission and write-settings access are answered through the
 * activity result path, and toasts are read from the shadow.
 */
package com.alneRia;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/**
 * Sets a track as ringtone, notification or alarm sound, and shares it, from the full screens'
 * menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {
    private SampleServer server;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        server = new SampleServer();
        host = new AppHost();
        // External storage is reported as mounted, so the sound files have a place under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private <T extends Activity> T start(Class<T> type) {
        T screen = Robolectric.buildActivity(type).setup().get();
        host.run();
        View list = screen.findViewById(R.id.recycler);
        // Without a measure and layout the RecyclerView has no child rows, and getChildAt(row) in
        // contextMenu would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return screen;
    }

    /** Long-presses a row: the window shows its context menu as a list dialog. */
    private static ListView contextMenu(Activity screen, int row) {
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private void choose(Activity screen, int row, String entry) {
        ListView menu = contextMenu(screen, row);
        for (int index = 0; index < menu.getCount(); index++) {
            // Entries are matched by their displayed text, so a renamed menu string makes the test
            // fail with "is not offered".
            if (entry.equals(menu.getItemAtPosition(index).toString())) {
                shadowOf(menu).performItemClick(index);
                host.run();
                return;
            }
        }
        fail(entry + " is not offered");
    }

    /** The file the media store holds for the default sound of that type, or null. */
    private File defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // null means no default of that type has been set.
        if (sound == null) return null;
        try (Cursor cursor = host.app.getContentResolver().query(sound,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            // The first row's DATA column holds the file path the media store records for the
            // sound.
            cursor.moveToFirst();
            return new File(cursor.getString(0));
        }
    }

    private void assertDefault(int type, String folder, byte[] content) throws IOException {
        File sound = defaultSound(type);
        // The sound must sit directly in the public folder for its type, e.g.
        // Environment.DIRECTORY_ALARMS under external storage, and hold the expected bytes.
        assertEquals(new File(Environment.getExternalStorageDirectory(), folder), sound.getParentFile());
        assertArrayEquals(content, Files.readAllBytes(sound.toPath()));
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = host.app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private static String dialogMessage(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void eachFullScreenSetsAnAssetAsRingtoneNotificationAndAlarmSound() throws IOException {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        for (Activity screen : new Activity[]{start(Audio600961.class), start(Audio600967.class)}) {
            // Row 0 of each screen is the sample tone stored in that screen's asset folder.
            byte[] tone = asset(screen instanceof Audio600961 ? "Audio600961/playlist_2/sample.mp3"
                    : "Audio600967/playlist_3/sample.mp3");
            choose(screen, 0, "Set as ringtone");
            assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, tone);
            choose(screen, 0, "Set as notification sound");
            assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, tone);
            choose(screen, 0, "Set as alarm sound");
            assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, tone);
        }
    }

    @Test
    public void aRemoteTrackIsSetFromItsDownloadOnly() throws IOException {
        byte[] track = "ID3 remote track".getBytes();
        server.answer(SampleServer.REMOTE_TRACK, 200, "audio/mpeg", track);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio600961 screen = start(Audio600961.class);
        // Row 3 is the remote track served by the sample server. Setting it before downloading
        // leaves no alarm sound. After Download the alarm file holds the served bytes.
        choose(screen, 3, "Set as alarm sound");
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
        choose(screen, 3, "Download");
        choose(screen, 3, "Set as alarm sound");
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, track);
    }

    /** Answers the screen's storage permission request through the system's result path. */
    private void answerStorageRequest(Activity screen, int result) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The screen must request exactly WRITE_EXTERNAL_STORAGE through the system's permission
        // intent.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.intent.getAction());
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, names);
        // The permission is granted only for a granted answer, so the screen's own permission
        // check agrees with the result delivered below.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The result carries the names and one result code each, as the system returns them.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.run();
    }

    @Test
    public void storagePermissionIsAskedForAndTheSoundSetOnlyOnceGranted() throws IOException {
        Audio600961 screen = start(Audio600961.class);
        choose(screen, 0, "Set as notification sound");
        answerStorageRequest(screen, PackageManager.PERMISSION_DENIED);
        // After a denial, no notification sound is set.
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));

        // Refused once, the request is explained first; OK asks again.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(screen, 0, "Set as notification sound");
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.file_save_permission_request), dialogMessage(rationale));
        ((android.support.v7.app.AlertDialog) rationale).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        answerStorageRequest(screen, PackageManager.PERMISSION_GRANTED);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                asset("Audio600961/playlist_2/sample.mp3"));
    }

    @Test
    public void withoutWriteSettingsAccessTheSettingsScreenIsAskedForFirst() throws IOException {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = host.app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED for write settings makes the screen ask for that access before setting a
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Audio600967 screen = start(Audio600967.class);
        choose(screen, 0, "Set as alarm sound");
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), dialogMessage(ask));
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is opened for this app's package with request code 50, and nothing
        // is set yet.
        assertEquals("package:com.alneRia", settings.intent.getDataString());
        assertEquals(50, settings.requestCode);
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Access is allowed before the result arrives, and the screen then sets the alarm sound it
        // had been asked for.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        host.run();
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                asset("Audio600967/playlist_3/sample.mp3"));
    }

    @Test
    public void aLiveStreamOrAPhonelessDeviceGetsItsToastAndNoSound() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        Audio600961 screen = start(Audio600961.class);
        // Row 2 on this screen is the live stream, which only gets a toast.
        choose(screen, 2, "Set as notification sound");
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // With no phone type, the context menu no longer offers "Set as ringtone".
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        ListView menu = contextMenu(screen, 0);
        for (int index = 0; index < menu.getCount(); index++) {
            assertFalse(menu.getItemAtPosition(index).toString().equals("Set as ringtone"));
        }
        // A hand-built item with id 0 and group 1 is passed straight to onContextItemSelected. The
        // screen answers with the toast and sets no sound.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        screen.onContextItemSelected(ringtone);
        host.run();
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
        assertNull(defaultSound(RingtoneManager.TYPE_RINGTONE));
    }

    private String share(Activity screen, int row) {
        AudioItem item = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(row);
        // The tags a saved playlist brings with its items.
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2001";
        choose(screen, row, "Share");
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesTheSelectedRowInEachScreensOrder() {
        Audio600961 showcase = start(Audio600961.class);
        // Audio600961 puts album before artist, and a remote track adds its URI after the tags.
        assertEquals("Listening to Sample Tone (Album, Artist, 2001)", share(showcase, 0));
        assertEquals("Listening to Sample Download (Album, Artist, 2001) http://localhost:18089/audio/remote.mp3",
                share(showcase, 3));
        Audio600967 board = start(Audio600967.class);
        // Audio600967 puts artist before album. Its download is row 2, since this list has no live
        // stream.
        assertEquals("Listening to Sample Tone (Artist, Album, 2001)", share(board, 0));
        assertEquals("Listening to Sample Download (Artist, Album, 2001) http://localhost:18089/audio/remote.mp3",
                share(board, 2));
    }

    @Test
    public void shareFromTheOptionsMenuNamesThePlayingTrack() {
        Audio600967 screen = start(Audio600967.class);
        ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Sample Download http://localhost:18089/audio/remote.mp3",
                sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
