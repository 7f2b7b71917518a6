/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on a random port. setUp
 * creates the service and sends it START. host then drains every intent the app started, builds
 * each named service once, delivers the intent, and idles the main looper so broadcasts reach the
 * registered receivers. runUntil repeats host until a condition holds, because downloads and file
 * work run on real background threads. Assertions read the service's own AudioCache broadcasts
 * through sent and its state through the CacheStore calls.
 */
package com.zalnovan.music2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Drives AudioCacheService as Android does. The test plays the host's part that Robolectric
 * leaves out: each intent a service starts goes to the one instance of the service it names.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * Ten bytes that every path serves, once, or twice for /slow.
	 */
	private static final byte[] AUDIO = "audio data".getBytes(StandardCharsets.UTF_8);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so each service gets one controller that host reuses; this keeps state
	 * such as the downloader's cancel set across intents.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds back the second half of /slow until it is counted down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private HttpServer server;
	/**
	 * Shared by every startCommand, so each delivery gets a new id.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException
	{
		setNetwork(true);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		services.put(AudioCacheService.class.getName(), controller);
		// START is expected to register the receivers that receiving checks.
		send(new Intent("com.zalnovan.music2018.AudioCache.action.START"));

		// /missing answers 404, /page is HTML, /slow holds its second half until release
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Recorded before the answer is sent, so failed requests count too.
			requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", path.equals("/page") ? "text/html" : "audio/mpeg");
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(AUDIO);
				out.flush();
				// Waits at most ten seconds; if the latch is never released, the body ends after
				// the first half.
				if (path.equals("/slow") && release.await(10, TimeUnit.SECONDS))
					out.write(AUDIO);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		server.start();
	}

	@After
	public void tearDown() throws IOException
	{
		// Frees a /slow handler that is still waiting, so stop does not leave it blocked.
		release.countDown();
		server.stop(0);
		File dir = new File(AudioCacheMap.EMPTY.getCacheDirectory());
		if (dir.exists())
		{
			try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath()))
			{
				// Reverse order puts each child path before its parent folder, so every folder is
				// empty by the time it is deleted.
				paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
			}
		}
	}

	private void setNetwork(boolean connected)
	{
		NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// Null stands for no active network, which ConnectivityUtil reports as unavailable.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(connected ? info : null);
	}

	private String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void send(Intent intent)
	{
		// Starts AudioCacheService directly, without going through host.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/**
	 * Hands each started intent to its service, creating the service once, then runs the main
	 * looper so that broadcasts reach their receivers.
	 */
	private void host() throws ReflectiveOperationException
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			// Each service is created only on first use, so later intents reach the same instance.
			if (!services.containsKey(name))
				services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
			services.get(name).withIntent(intent).startCommand(0, ++startId);
		}
		// Without this, broadcasts queued on the main looper would not reach the service's
		// receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void runUntil(BooleanSupplier done) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		// host runs before the first check and after each wait, so a condition that is already met
		// costs one pass; the loop fails after about ten seconds.
		for (host(); !done.getAsBoolean(); host())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/**
	 * The last broadcast sent with this AudioCache action, or null.
	 */
	private Intent sent(String action)
	{
		Intent last = null;
		// Only actions with the AudioCache prefix match, so the helper services' own broadcasts,
		// such as AudioCacheSaver's SAVED, are never returned.
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (intent.getAction().equals("com.zalnovan.music2018.AudioCache.broadcast." + action))
				last = intent;
		return last;
	}

	private void sendWithExtra(String action, String extra, String value)
	{
		Intent intent = new Intent("com.zalnovan.music2018.AudioCache.action." + action);
		if (value != null)
			intent.putExtra("com.zalnovan.music2018.extra." + extra, value);
		send(intent);
	}

	private boolean receiving()
	{
		return shadowOf(app).hasReceiverForIntent(new Intent("com.zalnovan.music2018.FileDownloader.broadcast.DOWNLOADED"))
				&& shadowOf(app).hasReceiverForIntent(new Intent("com.zalnovan.music2018.AudioCacheSaver.broadcast.SAVED"))
				&& shadowOf(app).hasReceiverForIntent(new Intent("com.zalnovan.music2018.AudioCacheLoader.broadcast.LOADED"));
	}

	@Test
	public void startRegistersReceiversAndBinderHandsOverService()
	{
		assertTrue(receiving());
		// Binding returns a ServiceBinder whose getService is the very instance under test.
		ServiceBinder binder = (ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class));
		assertSame(service, binder.getService());
	}

	@Test
	public void cacheStoreCallsChangeItemsAndBroadcastStatusChanges() throws Exception
	{
		CacheStore store = ((ServiceBinder) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		// Progress 40 with QUEUED goes through setStatus, the only setter that broadcasts.
		store.setItemProgress("http://a/1", 40, CacheStatus.QUEUED);
		store.setFilePath("http://a/1", "/music/1.mp3");
		store.setAvailable("http://a/1", true);
		host();

		Intent change = sent("STATUS_CHANGE");
		assertEquals("QUEUED", change.getStringExtra("com.zalnovan.music2018.extra.STATUS"));
		assertEquals("http://a/1", change.getStringExtra("com.zalnovan.music2018.extra.FILE"));
		assertEquals(40, store.getItem("http://a/1").progress);
		assertTrue(store.isCached("http://a/1"));
		// The path "/music/1.mp3" becomes a file URL with three slashes.
		assertEquals("file:///music/1.mp3", store.getFileUrl("http://a/1"));

		// A URI that is only read, never set, is not held and reads as NONE.
		assertFalse(store.hasItem("http://a/2"));
		assertEquals(CacheStatus.NONE, store.getStatus("http://a/2"));
		assertTrue(store.getFileName("http://a/2").startsWith(store.getCacheDirectory()));
		// Different URIs must give different cache file names.
		assertNotEquals(store.getFileName("http://a/1"), store.getFileName("http://a/2"));
	}

	@Test
	public void downloadFetchesIntoCacheThenReusesFileOnDisk() throws Exception
	{
		String uri = url("/song.mp3");
		Intent download = new Intent("com.zalnovan.music2018.AudioCache.action.DOWNLOAD");
		download.putExtra("com.zalnovan.music2018.extra.FROM_URI", uri);
		download.putExtra("com.zalnovan.music2018.extra.AUTOPLAY", true);
		// The download goes from the service to FileDownloader by way of host.
		send(download);
		runUntil(() -> sent("DOWNLOADED") != null);

		Intent done = sent("DOWNLOADED");
		assertEquals(uri, done.getStringExtra("com.zalnovan.music2018.extra.FROM_URI"));
		assertTrue(done.getBooleanExtra("com.zalnovan.music2018.extra.AUTOPLAY", false));
		String path = done.getStringExtra("com.zalnovan.music2018.extra.TO_PATH");
		// DOWNLOADING and DOWNLOADED report the same target path.
		assertEquals(path, sent("DOWNLOADING").getStringExtra("com.zalnovan.music2018.extra.TO_PATH"));
		assertEquals("audio data", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
		assertEquals(CacheStatus.DOWNLOADED, service.getStatus(uri));
		assertTrue(service.isCached(uri));
		assertEquals(List.of("/song.mp3 audio/*"), requests);

		// With the file cached and no overwrite, the service is expected to answer
		// ALREADY_IN_CACHE and set READY.
		assertTrue(service.download(uri, false, false));
		host();
		assertEquals(path, sent("ALREADY_IN_CACHE").getStringExtra("com.zalnovan.music2018.extra.TO_PATH"));
		assertEquals(CacheStatus.READY, service.getStatus(uri));

		// OVERWRITE is never passed on, so the downloader keeps the file on disk
		assertTrue(service.download(uri, true, false));
		runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADED);
		// Still one request: the third call never reached the server.
		assertEquals(1, requests.size());
	}

	@Test
	public void downloadFailuresGiveError() throws Exception
	{
		String missing = url("/missing");
		service.download(missing, false, false);
		runUntil(() -> service.getStatus(missing) == CacheStatus.ERROR);
		Intent error = sent("ERROR");
		assertEquals(missing, error.getStringExtra("com.zalnovan.music2018.extra.FILE"));
		// FileDownloader puts the status code into its message, as in "HTTP 404 ...".
		assertTrue(error.getStringExtra("com.zalnovan.music2018.extra.ERROR_MESSAGE").contains("404"));

		String page = url("/page");
		service.download(page, false, false);
		runUntil(() -> service.getStatus(page) == CacheStatus.ERROR);
		// The HTML answer must leave no file at the planned path and the item not cached.
		assertFalse(new File(service.getFilePath(page)).exists());
		assertFalse(service.isCached(page));
	}

	@Test
	public void withoutNetworkNothingChanges() throws Exception
	{
		setNetwork(false);
		// Without a network, download returns false before it touches the map or starts any
		// service.
		assertFalse(service.download(url("/song.mp3"), false, false));
		assertFalse(service.hasItem(url("/song.mp3")));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsDownloadingItemAndLeavesQueuedAlone() throws Exception
	{
		String uri = url("/slow");
		service.download(uri, false, false);
		// DOWNLOADING means fetch is inside its read loop, blocked on the second half that the
		// server holds back.
		runUntil(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING);
		service.cancelDownload(uri);
		// host delivers CANCEL to FileDownloader's onStartCommand, which marks the URI at once.
		host();
		// Letting the server finish ends the blocked read; the loop then sees the mark and the
		// file is deleted.
		release.countDown();
		runUntil(() -> service.getStatus(uri) == CacheStatus.CANCELLED);
		assertFalse(new File(service.getFilePath(uri)).exists());
		assertNull(sent("DOWNLOADED"));

		// An item that is only QUEUED is not downloading, so cancel is expected to start no
		// service and to keep its status.
		service.setStatus("http://a/queued", CacheStatus.QUEUED);
		service.cancelDownload("http://a/queued");
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(CacheStatus.QUEUED, service.getStatus("http://a/queued"));
	}

	private File cachedFile(String uri) throws IOException
	{
		// Written at the map's own file name for the URI, so the delete finds it.
		File file = new File(service.getFileName(uri));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO);
		service.setFilePath(uri, file.getPath());
		service.setAvailable(uri, true);
		return file;
	}

	@Test
	public void deleteRemovesFileAndMarksItemUnavailable() throws Exception
	{
		File file = cachedFile("http://a/1");
		sendWithExtra("DELETE", "FROM_URI", "http://a/1");
		runUntil(() -> sent("DELETED") != null);

		assertEquals(file.getPath(), sent("DELETED").getStringExtra("com.zalnovan.music2018.extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("http://a/1"));
		assertEquals(CacheStatus.READY, service.getStatus("http://a/1"));
	}

	@Test
	public void deleteOfGoneOrUndeletableFile() throws Exception
	{
		// A file that is already gone is expected to be handled at once, leaving the item
		// unavailable and READY.
		cachedFile("http://a/gone").delete();
		assertTrue(service.deleteItem("http://a/gone"));
		assertFalse(service.isCached("http://a/gone"));
		assertEquals(CacheStatus.READY, service.getStatus("http://a/gone"));

		// A folder with a file in it can't be deleted
		File folder = cachedFile("http://a/folder");
		folder.delete();
		new File(folder, "inside").mkdirs();
		// deleteItem returns true even though the delete fails later; the failure arrives as an
		// ERROR naming the path.
		assertTrue(service.deleteItem("http://a/folder"));
		runUntil(() -> sent("ERROR") != null);
		assertEquals(folder.getPath(), sent("ERROR").getStringExtra("com.zalnovan.music2018.extra.FILE"));
		assertTrue(service.isCached("http://a/folder"));
		assertNull(sent("DELETED"));
	}

	@Test
	public void saveWritesMapToDefaultFile() throws Exception
	{
		service.setStatus("http://a/1", CacheStatus.READY);
		send(new Intent("com.zalnovan.music2018.AudioCache.action.SAVE_CACHE"));
		runUntil(() -> sent("SAVED") != null);
		// Without a FILENAME extra, the save uses this default name.
		assertEquals("com.zalnovan.music2018_cache.dat", sent("SAVED").getStringExtra("com.zalnovan.music2018.extra.FILENAME"));
		assertTrue(app.getFileStreamPath("com.zalnovan.music2018_cache.dat").length() > 0);
	}

	@Test
	public void loadReplacesMapAndKeepsBroadcastingStatusChanges() throws Exception
	{
		service.setFilePath("http://a/1", "/music/1.mp3");
		service.setAvailable("http://a/1", true);
		sendWithExtra("SAVE_CACHE", "FILENAME", "a.dat");
		runUntil(() -> sent("SAVED") != null);
		// Set after the save, so the loaded map must not contain it.
		service.setStatus("http://a/2", CacheStatus.QUEUED);

		sendWithExtra("LOAD_CACHE", "FILENAME", "a.dat");
		runUntil(() -> sent("LOADED") != null);
		assertEquals("/music/1.mp3", service.getFilePath("http://a/1"));
		assertTrue(service.isCached("http://a/1"));
		assertFalse(service.hasItem("http://a/2"));

		// The loaded map must still broadcast status changes, so it has to have been given a
		// listener.
		service.setStatus("http://a/1", CacheStatus.ERROR);
		host();
		assertEquals("ERROR", sent("STATUS_CHANGE").getStringExtra("com.zalnovan.music2018.extra.STATUS"));
	}

	@Test
	public void loadOfNewFileIsEmptyAndUnreadableFileKeepsMap() throws Exception
	{
		// A parcel, but with a status that the map does not know
		Parcel parcel = Parcel.obtain();
		// A count of 1, then key, path and an unknown status; valueOf in createFromParcel throws,
		// and the loader catches that as ERROR.
		parcel.writeInt(1);
		parcel.writeString("http://a/2");
		parcel.writeString("/music/2.mp3");
		parcel.writeString("PLAYING");
		Files.write(app.getFileStreamPath("com.zalnovan.music2018_cache.dat").toPath(), parcel.marshall());
		service.setStatus("http://a/1", CacheStatus.READY);
		send(new Intent("com.zalnovan.music2018.AudioCache.action.LOAD_CACHE"));
		runUntil(() -> sent("ERROR") != null);
		// After an ERROR, the service keeps its current map.
		assertTrue(service.hasItem("http://a/1"));

		// new.dat does not exist, so loading it gives an empty map that replaces the current one.
		sendWithExtra("LOAD_CACHE", "FILENAME", "new.dat");
		runUntil(() -> sent("LOADED") != null);
		assertFalse(service.hasItem("http://a/1"));
	}

	@Test
	public void playLoadsFirstThenSavesCurrentBeforeLoadingNext() throws Exception
	{
		service.play("a.dat");
		runUntil(() -> sent("LOADED") != null);
		service.setStatus("http://a/1", CacheStatus.READY);

		// Switching files must save a.dat before loading b.dat.
		service.play("b.dat");
		runUntil(() -> "b.dat".equals(sent("LOADED").getStringExtra("com.zalnovan.music2018.extra.FILENAME")));
		assertEquals("a.dat", sent("SAVED").getStringExtra("com.zalnovan.music2018.extra.FILENAME"));
		assertTrue(app.getFileStreamPath("a.dat").exists());
		assertFalse(service.hasItem("http://a/1"));
	}

	@Test
	public void destroyUnregistersReceiversAndSavesLoadedFile() throws Exception
	{
		service.play("a.dat");
		runUntil(() -> sent("LOADED") != null);
		service.setStatus("http://a/1", CacheStatus.READY);

		// Destroying the service unregisters its receivers; the save of a.dat still happens, but
		// no SAVED relay follows.
		controller.destroy();
		assertFalse(receiving());
		runUntil(() -> app.getFileStreamPath("a.dat").exists());
		assertNull(sent("SAVED"));
	}
}
