/*
 * Handles one request at a time on the IntentService worker thread. It reads a track, a folder and
 * a RingtoneManager type from the intent, copies the track's bytes into the matching public
 * folder, registers the copy in the media store and sets it as the default for that type. The
 * outcome goes out as a local broadcast: RINGTONE_SET on success, or ERROR carrying the exception
 * message.
 */
package com.alneRia;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: its file (an asset of the
 * playlist's folder, or a downloaded track) is copied to the shared sounds folder of that type and
 * registered with the media store.
 */
public class SetRingtoneService extends IntentService {
    private static final String EXTRA_AUDIO_ITEM = "com.alneRia.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.alneRia.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.alneRia.SetRingtoneService.RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = "com.alneRia.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR = "com.alneRia.SetRingtoneService.ERROR";
    private static final String EXTRA_ERROR_MESSAGE = "com.alneRia.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // When the extra is missing, the request is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result = new Intent(BROADCAST_RINGTONE_SET);
        try {
            // Every type other than TYPE_ALARM or TYPE_NOTIFICATION maps to the ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is the last path segment of the track uri; for example, song.mp3 stays
            // song.mp3. It also supplies the extension for the MIME lookup.
            String name = new File(Uri.parse(item.uri).getPath()).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            // Exactly one of the ringtone, notification and alarm flags is true, the one matching
            // the chosen type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            ContentResolver resolver = getContentResolver();
            Uri sound;
            // The source stream is closed when this block ends, after the copy on either branch.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the media store owns the shared folders and refuses a file
                    // path: it makes the file from the folder and name, and the track is written
                    // through the entry's uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // A null uri from insert skips the copy and is reported after the block as an
                    // IOException.
                    if (sound != null) copy(in, resolver.openOutputStream(sound));
                } else {
                    File sounds = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored: an existing folder also returns false, and
                    // a folder that cannot be made makes the FileOutputStream below throw.
                    sounds.mkdirs();
                    File target = new File(sounds, name);
                    // An existing file with the same name is overwritten.
                    copy(in, new FileOutputStream(target));
                    values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                    // getContentUriForPath picks the internal or external audio table from the
                    // path.
                    sound = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                }
            }
            if (sound == null) throw new IOException(getString(R.string.unable_to_register_sound, name));
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.getMessage());
        }
        // A broadcast intent matches a receiver's filter only when the filter lists every category
        // the intent carries, so receivers must include CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // copy owns and closes the output stream but leaves the input stream to the caller.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                target.write(buffer, 0, count);
            }
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are read from assets/<folder>/<uri>, or from the assets root when the
            // folder is null or empty.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        // A non-asset track must already be downloaded to the path generatePath gives for its uri.
        // If that file is missing, the IOException's message names the track.
        File downloaded = new File(AudioCacheMap.EMPTY.generatePath(item.uri));
        if (!downloaded.exists()) throw new IOException(getString(R.string.track_not_downloaded, item.title));
        return new FileInputStream(downloaded);
    }
}
