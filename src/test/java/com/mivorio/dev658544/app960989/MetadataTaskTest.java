/*
 * Runs AssetMetadataTask and StreamMetadataTask against Robolectric's shadow retriever, which
 * answers from data registered per data source, and checks what reaches a TrackInfoListener. Each
 * test blocks on the task's get and then idles the main looper, because the result is delivered
 * there. The listener itself asserts that it runs on the main looper, and it keeps every result in
 * order.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * AssetMetadataTask and StreamMetadataTask reading tags through Robolectric's retriever, whose
 * data each test registers.
 */
@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {
    private final List<TrackInfo> infos = new ArrayList<>();
    private final TrackInfoListener listener = info -> {
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        infos.add(info);
    };

    @Test
    public void assetTagsReachTheListenerAndTheDescriptorIsClosed() throws Exception {
        // The file's contents do not matter; the tags come only from the registrations below.
        File file = File.createTempFile("song", ".mp3");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        AssetFileDescriptor afd = new AssetFileDescriptor(pfd, 0, 64);
        // The shadow keys metadata by data source, so this must match the source the task builds
        // from the same descriptor with offset 0 and length 64.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // No genre is registered, so that field is expected to come back null.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, "4");

        // get returns once the background step ends; the listener call still waits for the idle
        // that follows.
        new AssetMetadataTask(listener).execute(afd).get();
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = infos.get(0);
        assertEquals(Arrays.asList("Title", "Artist", "Album", "1999", null, "4"),
                Arrays.asList(info.title, info.artist, info.album, info.year, info.genre, info.trackNumber));
        // An invalid descriptor shows that the task closed the file after reading.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void fileThatCannotBeReadGivesNull() throws Exception {
        String path = "/no/such/song.mp3";
        // The shadow throws IllegalArgumentException when this path is set as the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

        new StreamMetadataTask(listener).execute(path).get();
        shadowOf(Looper.getMainLooper()).idle();

        // A failed read still calls the listener exactly once, passing null instead of a
        // TrackInfo.
        assertEquals(1, infos.size());
        assertNull(infos.get(0));
    }
}
