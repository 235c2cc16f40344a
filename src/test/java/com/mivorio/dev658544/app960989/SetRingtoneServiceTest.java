/*
 * Starts SetRingtoneService through Robolectric with a fake provider registered for the "media"
 * authority and a local receiver that collects the service's result broadcasts. setSound drives
 * one request and returns once both a broadcast and a toast exist. Each test then checks the file
 * copied to public storage, the row given to the provider, the system sound setting and the toast
 * text.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService started the way the screens start it.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Every action and extra the service reads or sends here is this prefix plus a suffix.
     */
    private static final String PREFIX = "com.mivorio.dev658544.app960989.SetRingtoneService.";

    private Application app;
    private MediaProvider media;
    private final List<Intent> broadcasts = new ArrayList<Intent>();

    /**
     * The media provider as it answers an app that targets SDK 28: rows are added as given.
     */
    public static class MediaProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Registering under authority "media" routes the service's MediaStore inserts to this
        // provider, so rows can be inspected afterwards.
        media = Robolectric.setupContentProvider(MediaProvider.class, "media");
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects RINGTONE_SET and ERROR broadcasts in arrival order; the tests read only the
        // first.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts the service once with flags 0 and start id 1. The folder extra makes the item resolve
     * under that assets folder, as the asset open in the next test shows.
     */
    private void setSound(AudioItem item, int type) throws Exception {
        Robolectric.buildService(SetRingtoneService.class, new Intent(app, SetRingtoneService.class)
                .putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "Audio521258/playlist_6")
                .putExtra(PREFIX + "RINGTONE_TYPE", type)).create().startCommand(0, 1);
        // Polls until a broadcast and a toast have both arrived, so no assertion runs before the
        // service has reported.
        FileDownloaderTest.await(() -> !broadcasts.isEmpty() && ShadowToast.getLatestToast() != null);
    }

    @Test
    public void setsAnAssetAsNotificationSound() throws Exception {
        setSound(new AudioItem("evening_tone.wav", "Evening", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(0).getAction());
        // The copy is expected under the public Notifications directory with the item's own file
        // name.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "evening_tone.wav");
        InputStream asset = app.getAssets().open("Audio521258/playlist_6/evening_tone.wav");
        // The buffer is sized to the copy. One read from the asset must fill it exactly, and those
        // bytes must equal the whole copied file.
        byte[] bytes = new byte[(int) copy.length()];
        assertEquals(bytes.length, asset.read(bytes));
        assertArrayEquals(bytes, Files.readAllBytes(copy.toPath()));
        ContentValues values = media.rows.get(0);
        assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Evening", values.getAsString(MediaStore.MediaColumns.TITLE));
        // TYPE_NOTIFICATION marks the row as a notification and not as a ringtone.
        assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
        assertFalse(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
        // The setting must be the content URI for the copy's path plus /1, the id the fake
        // provider gave the first insert.
        assertEquals(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()) + "/1",
                Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        assertEquals("evening_tone.wav is set", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportsAnItemItCannotCopy() throws Exception {
        // The asset does not exist, so the copy fails. The asserts expect an ERROR broadcast
        // naming the file, no provider row, ALARM_ALERT left unset and a failure toast.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_ALARM);

        assertEquals(PREFIX + "ERROR", broadcasts.get(0).getAction());
        assertTrue(broadcasts.get(0).getStringExtra("com.mivorio.dev658544.app960989.extra.ERROR_MESSAGE").contains("missing.wav"));
        assertTrue(media.rows.isEmpty());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to set the sound"));
    }
}
