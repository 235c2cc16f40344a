/*
 * Drives AudioCacheService through start commands and its public calls, with a loopback HTTP
 * server serving a 1000-byte track and a local receiver recording which cache broadcasts arrive.
 * Services that the cache service asks to start do not run on their own under Robolectric.
 * runStartedService takes the next started intent and builds that service, so tests call it after
 * each step expected to start one. saveMap writes a map file through AudioCacheSaver beforehand,
 * which gives the loading and merging paths a file to read. Results are waited for with
 * FileDownloaderTest.await rather than asserted right after a call.
 */
package com.mivorio.dev658544.app960989;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService through the intents and calls the screens make, with the services it starts
 * run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every action and extra name; the receiver strips it, so broadcasts holds
     * short names.
     */
    private static final String PREFIX = "com.mivorio.dev658544.app960989.";

    private Application app;
    private HttpServer server;
    /**
     * Filled by the receiver from setUp in arrival order; saveMap clears it so a test sees only
     * the broadcasts after its setup.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port; tests read it back through server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length of 1000 matches the body written next, so the downloaded file is
            // expected to be exactly 1000 bytes.
            exchange.sendResponseHeaders(200, 1000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DELETED", "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCacheSaver.broadcast.SAVED",
                "AudioCacheLoader.broadcast.FILE_NOT_FOUND", "AudioCacheLoader.broadcast.LOADED"}) {
            filter.addAction(PREFIX + action);
        }
        // An intent matches only if each of its categories is in the filter; with DEFAULT listed,
        // broadcasts carrying that category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, PREFIX + "AudioCacheSaver.broadcast.SAVED" is stored as
                // "AudioCacheSaver.broadcast.SAVED".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
        // registerCache is static, so the registration under the default file name outlives the
        // test; resetting it keeps this test's map from the next one.
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    /**
     * Runs the service the app last asked to start, as the system would.
     */
    @SuppressWarnings("unchecked")
    private void runStartedService() throws Exception {
        // Each call consumes one started intent, in the order they were started; if nothing was
        // started the intent is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedService();
        // The class named in the intent's component decides which service is built, so one helper
        // runs whatever the cache service started.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        // create then startCommand follows the system's onCreate and onStartCommand order, with
        // flags 0 and startId 1.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private Intent cacheIntent(String action, String uri) {
        // Explicit intent to AudioCacheService with action PREFIX + "AudioCache.action." + action
        // and the track URI in the FROM_URI extra.
        return new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(PREFIX + "extra.FROM_URI", uri);
    }

    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
        // Points at the /track.mp3 context from setUp on the port the system chose.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();

        // Right after the command the item is only QUEUED; the download happens in the service
        // that runStartedService runs.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(uri).state);
        runStartedService();
        FileDownloaderTest.await(() -> service.isCached(uri));
        CacheItem item = service.getItem(uri);
        File file = new File(service.getFilePath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(file.getName(), item.fileName);
        // The file sits directly in the cache folder under the name recorded in item.fileName.
        assertEquals(new File(service.getCacheFolder()), file.getParentFile());
        assertEquals(1000, file.length());

        // Asked again, the file is reported cached at once and the download notification goes
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Delete removes the file but keeps the item in the map, resetting its state to READY.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCache.broadcast.DELETED"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    /**
     * Saves a map holding one downloaded item under fileName, as AudioCacheSaver writes it.
     */
    private void saveMap(String fileName, String uri) throws Exception {
        // The item gets a file name, the downloaded flag and DOWNLOADED state, so it counts as
        // cached once loaded back.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        map.setFileName(uri, "old.mp3");
        map.setDownloaded(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // The saver is given only the file name, so the map is registered under that name before
        // it runs.
        AudioCacheService.registerCache(fileName, map);
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
                .putExtra(PREFIX + "extra.FILENAME", fileName)).create().startCommand(0, 1);
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCacheSaver.broadcast.SAVED"));
        // Unregistering and clearing leaves only the file on disk: the test that follows starts
        // with no map in memory and no SAVED broadcast recorded.
        AudioCacheService.registerCache(fileName, null);
        broadcasts.clear();
    }

    @Test
    public void firstSelectionKeepsTheItemsTrackedBeforeIt() throws Exception {
        saveMap("audio_cache.dat", "http://host/old.mp3");
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // Tracked in memory before any file is selected.
        service.setStatus("http://host/new.mp3", CacheItem.CacheState.QUEUED);

        // selectFile starts a load without dropping in-memory items, so the queued item is still
        // there before the loader runs.
        service.selectFile("audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://host/new.mp3").state);
        runStartedService();
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCacheLoader.broadcast.LOADED"));

        // After loading, the item from the file and the one tracked before both remain: the load
        // adds to the items rather than replacing them.
        assertTrue(service.isCached("http://host/old.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://host/new.mp3").state);
    }

    @Test
    public void mergeAndDeleteTakesInALegacyFile() throws Exception {
        // A per-screen cache file
        saveMap("Audio521258_cache.dat", "http://host/old.mp3");
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // saved map is checked for.
        File legacyFile = app.getFileStreamPath("Audio521258_cache.dat");
        assertTrue(legacyFile.exists());

        // A screen binds: the shared file is selected, then its own file merged
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        // No audio_cache.dat was written in this test, so the load reports FILE_NOT_FOUND.
        service.selectFile("audio_cache.dat");
        runStartedService();
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCacheLoader.broadcast.FILE_NOT_FOUND"));
        service.setStatus("http://host/new.mp3", CacheItem.CacheState.QUEUED);
        // Starts a loader for the per-screen file; the wait below needs both LOADED and the file
        // deleted.
        service.mergeAndDelete("Audio521258_cache.dat");
        runStartedService();
        FileDownloaderTest.await(() -> broadcasts.contains("AudioCacheLoader.broadcast.LOADED") && !legacyFile.exists());

        assertTrue(service.isCached("http://host/old.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem("http://host/old.mp3").state);
        // Given a bare file name, getFilePath resolves it under the cache folder; the name old.mp3
        // from saveMap carries over.
        assertEquals(new File(service.getCacheFolder(), "old.mp3").getPath(), service.getFilePath("old.mp3"));
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem("http://host/new.mp3").state);
        // The merged item equals the one in the static cache registered as audio_cache.dat, so the
        // merge lands in the shared map.
        assertEquals(service.getItem("http://host/old.mp3"), AudioCacheService.getCache("audio_cache.dat").getItem("http://host/old.mp3"));
        // Merged once: a second request starts no load
        service.mergeAndDelete("Audio521258_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
