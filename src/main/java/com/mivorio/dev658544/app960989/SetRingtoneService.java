/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the extras,
 * and copy picks the public folder from the type and fills it from an asset, a download or a local
 * file. addToMediaStore then registers the copy, and the content URI it returns becomes the system
 * default for that type. Any exception along the way becomes the ERROR broadcast. Toasts are
 * posted to the main looper because the worker thread cannot show them.
 */
package com.mivorio.dev658544.app960989;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the default ringtone, notification or alarm sound. The track (AUDIO_ITEM: an
 * asset under AUDIO_FOLDER, a local file, or a URL that is downloaded) is copied to the public
 * Ringtones, Notifications or Alarms folder that RINGTONE_TYPE (a RingtoneManager type) selects,
 * added to MediaStore with the matching flag and set as that type's default. The outcome is
 * broadcast as RINGTONE_SET or ERROR, both carrying RINGTONE_TYPE, and shown in a toast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.mivorio.dev658544.app960989.SetRingtoneService.AUDIO_FOLDER");
        // A missing RINGTONE_TYPE defaults to TYPE_RINGTONE, and that same value is sent back with
        // whichever broadcast follows.
        int type = intent.getIntExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        Intent broadcast;
        try {
            // A missing AUDIO_ITEM extra makes item null, so the NullPointerException thrown here
            // lands in the catch and ends as ERROR, possibly with a null message.
            File file = copy(item, folder, type);
            // The order matters: the file must exist before MediaStore gets a row, and the default
            // is set only to the URI that the insert returned.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, addToMediaStore(file, item.title, type));
            broadcast = new Intent("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_SET");
            showToast(getString(R.string.ringtone_set, file.getName()));
        } catch (Exception e) {
            e.printStackTrace();
            broadcast = new Intent("com.mivorio.dev658544.app960989.SetRingtoneService.ERROR");
            broadcast.putExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE", e.getMessage());
            showToast(getString(R.string.unable_to_set_sound, e.getMessage()));
        }
        // Both outcomes get the same category and the type extra, so one receiver can listen for
        // both actions and tell which sound they concern.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev658544.app960989.SetRingtoneService.RINGTONE_TYPE", type);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Copies the track into the public folder of type, under the last segment of its URI, and
     * returns the copy. Asset paths are relative to folder when one is given.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm, including TYPE_RINGTONE, goes to the
        // Ringtones folder.
        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // mkdirs returns false when the folder already exists, so its result is not checked; a
        // folder that cannot be made fails later, when the file is opened for writing.
        dir.mkdirs();
        // The name is the last path segment only. For example, a uri of "sounds/bell.ogg" gives
        // "bell.ogg", and any query part is dropped because only getPath is used.
        File file = new File(dir, new File(Uri.parse(item.uri).getPath()).getName());
        if (item.isAsset()) {
            // With a null or empty folder the asset path is item.uri itself; otherwise folder
            // "tones" and uri "bell.ogg" open "tones/bell.ogg".
            copy(getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri), file);
        } else if (URLUtil.isNetworkUrl(item.uri)) {
            // The listener asks for chunks of Integer.MAX_VALUE and does nothing with the total or
            // the progress reports.
            FileFetcher.fetch(item.uri, file, "audio/*", Collections.singletonList("text/html"),
                    new FileFetcher.ProgressListener() {
                        @Override
                        public int getChunkSize() {
                            return Integer.MAX_VALUE;
                        }

                        @Override
                        public void setTotalBytes(long totalBytes) {
                        }

                        @Override
                        public boolean onProgress(long progressBytes) {
                            return false;
                        }
                    });
        } else {
            // Any uri that is neither an asset nor a network URL is read as a local path; a
            // missing file throws FileNotFoundException and is reported as ERROR.
            copy(new FileInputStream(Uri.parse(item.uri).getPath()), file);
        }
        return file;
    }

    /**
     * Writing through a FileOutputStream truncates any existing file of the same name, so a
     * repeated set replaces the earlier copy.
     */
    private static void copy(InputStream in, File to) throws IOException {
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 only at end of stream; a read of 0 bytes writes nothing and the loop
            // goes on.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed here even when a read or write throws, and the input stream
            // is owned and closed by this method even though the caller opened it.
            in.close();
            out.close();
        }
    }

    /**
     * Replaces any MediaStore row of file by one flagged for type, and returns its URI.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Deleting by DATA path first means setting the same file again leaves one row with the
        // new flags, not two rows.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(file.getName()));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // For the three known types exactly one of these flags is true; any other type value
        // leaves all three false.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri uri = getContentResolver().insert(contentUri, values);
        // A null from insert means the provider refused the row; turning it into an IOException
        // sends the caller down the ERROR path.
        if (uri == null) {
            throw new IOException("MediaStore did not add " + path);
        }
        return uri;
    }

    private void showToast(final String text) {
        // Posting to the main looper lets the toast show from the worker thread. The application
        // context is used because the service can already be destroyed when the Runnable runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
