/*
 * Tests when GridManager.gridCheck starts a grid download, with the grid served by an HttpServer
 * on a free loopback port. setUp points the grid URL and host list at that server, sets up the
 * BigQuery tracker, and counts two things: downloads started, from the ad-provider callback with
 * isPullGrid false, and downloads finished, from onGridDownloaded. Requests under /rest/grid/ are
 * counted and each waits for a semaphore permit, so a test can hold a download open by draining
 * the permits. The tests call gridCheck and poll the counters while idling Robolectric's main
 * looper so that tasks posted to it run.
 */
package com.ixtenix.funnetworks.grid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.GridRefreshReason;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** The grid's refresh decision through GridManager.gridCheck, the grid served by a local server. */
@RunWith(RobolectricTestRunner.class)
public class GridSetupTest {

	private HttpServer server;
	private final AtomicInteger requests = new AtomicInteger();
	/** Each answer waits for one permit. */
	private final Semaphore answers = new Semaphore(1000);
	/**
	 * Downloads started, counted from the ad-provider callback.
	 */
	private final AtomicInteger started = new AtomicInteger();
	/**
	 * Downloads finished, counted from onGridDownloaded.
	 */
	private final AtomicInteger downloaded = new AtomicInteger();
	private Activity activity;
	private GridManager grid;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the host URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Only grid requests are counted and wait for a permit; any other path, such as the
			// events URL, is answered at once with the same body.
			if (exchange.getRequestURI().getPath().startsWith("/rest/grid/")) {
				requests.incrementAndGet();
				try {
					answers.acquire();
				} catch (InterruptedException e) {
					// An interrupted wait keeps the interrupt flag and still answers.
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = "{\"adProviderPriority\":\"x\"}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String host = "http://127.0.0.1:" + server.getAddress().getPort();

		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// As the game sets them at start (MainProxy.postCreate).
		FunNetworks.setPackageName(activity.getPackageName());
		FunNetworks.setVersion("1.0");
		FunNetworks.setUserAgent("test");
		FunNetworks.setEventsUrl(activity, host + "/events");
		BigQueryTracker tracker = new BigQueryTracker(activity);
		tracker.init();
		GridManager.setBigQueryTracker(tracker);
		// The grid URL and host list point at the local server; a known version skips the built-in hosts.
		FunNetworks.setGridBaseUrlPath(host + "/rest/grid/Android");
		FunNetworks.setHplList(activity, host);
		FunNetworks.setVC(activity, Util.getVersionCode(activity));
		Util.saveUID(activity, "test-uid");

		grid = new GridManager(activity, 0, 0);
		// Called at once when a check starts a download (isPullGrid false), and again when it ends.
		grid.setAdProvidersCallback((priority, isPullGrid) -> {
			// Only calls with isPullGrid false are counted, so each download adds one to started
			// however often the callback comes.
			if (!isPullGrid) {
				started.incrementAndGet();
			}
		});
		grid.setOnGridDownloadedCallback(new GridManager.OnGridDownloadedCallback() {
			@Override
			public void loadingStarted() {
			}

			@Override
			public void onGridDownloaded(boolean firstInstall) {
				downloaded.incrementAndGet();
			}
		});
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void checkAndWait(GridRefreshReason reason) throws InterruptedException {
		// The count before the check lets the loop wait for exactly one more finished download.
		int before = downloaded.get();
		grid.gridCheck(reason);
		long end = System.currentTimeMillis() + 20000;
		while (downloaded.get() == before && System.currentTimeMillis() < end) {
			// Idling 20 ms of the main looper runs its posted tasks, and the sleep gives the
			// server and download threads time; the loop stops after 20 s at most.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertEquals("the download ended", before + 1, downloaded.get());
	}

	@Test
	public void downloadsWhenNoGridIsStoredItIsFromAnotherVersionOrOldOrAReasonIsGiven() throws Exception {
		// No grid is stored yet, so a check with no reason downloads.
		checkAndWait(GridRefreshReason.NONE);
		assertEquals(1, started.get());
		assertEquals(1, requests.get());
		assertTrue("the grid is stored", Util.haveData(activity, "jsonResponse"));

		// The start callback comes at once from gridCheck, so checking started right after the
		// call, with no wait, shows that no download began.
		grid.gridCheck();
		assertEquals("a fresh grid is not downloaded again", 1, started.get());

		SharedPreferences prefs = Util.getGridSharedPreferences(activity);
		// A stored gridDataVersion one below the app's version code marks the grid as from another
		// version.
		prefs.edit().putInt("gridDataVersion", Util.getVersionCode(activity) - 1).commit();
		checkAndWait(GridRefreshReason.NONE);
		assertEquals("stored by another version", 2, started.get());

		// A last download one interval and one second in the past marks the grid as old.
		prefs.edit().putLong("lastGridDownload", System.currentTimeMillis() - GridManager.GRID_CHECK_INTERVAL_MILLIS - 1000).commit();
		checkAndWait(GridRefreshReason.NONE);
		assertEquals("older than a day", 3, started.get());

		grid.gridCheck();
		assertEquals(3, started.get());
		// The grid is fresh here, yet a given reason still starts a download.
		checkAndWait(GridRefreshReason.COUNTRY_CHANGE);
		assertEquals("a reason forces it", 4, started.get());
		// Each of the four downloads made exactly one grid request.
		assertEquals(4, requests.get());
	}

	@Test
	public void noSecondDownloadStartsWhileOneRuns() throws Exception {
		// With no permits left, the first grid request blocks in the handler and the download
		// stays running.
		answers.drainPermits();
		grid.gridCheck();
		long end = System.currentTimeMillis() + 20000;
		// Once the request has arrived the download is known to be running.
		while (requests.get() == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(1, requests.get());

		// A reason that forces a download on its own starts none while one is running.
		grid.gridCheck(GridRefreshReason.PUSH_RECEIVED);
		assertEquals("the running download is not doubled", 1, started.get());

		// The permits let the blocked request and every later one answer.
		answers.release(1000);
		long until = System.currentTimeMillis() + 20000;
		// The first download must have finished before the next check, or that check would be
		// refused as well.
		while (downloaded.get() == 0 && System.currentTimeMillis() < until) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		checkAndWait(GridRefreshReason.PUSH_RECEIVED);
		assertEquals("once it ended a check downloads again", 2, started.get());
		assertEquals(2, requests.get());
	}
}
