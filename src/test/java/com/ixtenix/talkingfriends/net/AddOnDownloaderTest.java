/*
 * Serves a zip built in memory from a local HTTP server that answers 404 to every path except the
 * 1023 archive. For that archive it honours a "bytes=N-" Range header with 206 and the remaining
 * bytes. The test writes the archive's first 100 bytes into the downloader's folder, enqueues one
 * add-on and waits on a latch. The finished, canceled or error callback each release that latch.
 * The request log then proves the order of requests and the resume offset, and file checks prove
 * extraction, removal of the archive and the installed state.
 */
package com.ixtenix.talkingfriends.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.ixtenix.talkingfriends.addon.AddOn;
import com.ixtenix.talkingfriends.addon.StoreInventory;
import com.ixtenix.talkingginger.Main;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An add-on's animations come from the store: when the 1024 archive is missing the 1023 one is
 * taken, a part already on disk is resumed with a Range request, and the archive is extracted and
 * marked installed.
 */
@RunWith(RobolectricTestRunner.class)
public class AddOnDownloaderTest {

	/**
	 * A field so the after hook can stop the server even when an assertion fails partway through
	 * the test.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		// Null when the test failed before creating the server.
		if (server != null) {
			// A zero delay stops the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	@Test
	public void missing1024ArchiveFallsBackTo1023AndResumesThePartOnDisk() throws Exception {
		byte[] frame = "frame 0 of the hat".getBytes("UTF-8");
		byte[] zip = zip(frame);
		// Copy-on-write because the handler adds entries on the server's thread while the test
		// thread reads the list after the latch.
		List<String> requests = new CopyOnWriteArrayList<>();
		// Port 0 asks for any free port; a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String range = exchange.getRequestHeaders().getFirst("Range");
			requests.add(path + " " + range);
			// Only this exact path serves data; the 1024 path, asked first, gets 404 with -1
			// meaning no body.
			if (!path.equals("/store/anim/hat.1023.a.1.zip")) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				// Only the open-ended form is read: "bytes=100-" gives from = 100, and no header
				// gives 0.
				int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-", "$1"));
				// A fresh request gets 200 with the whole archive, a resumed one gets 206 with the
				// rest; with from = 100 the length is zip.length - 100.
				exchange.sendResponseHeaders(range == null ? 200 : 206, zip.length - from);
				try (OutputStream body = exchange.getResponseBody()) {
					body.write(zip, from, zip.length - from);
				}
			}
			// Also ends the 404 exchanges, where no body stream was opened.
			exchange.close();
		});
		server.start();

		// get() returns the activity object without driving its lifecycle.
		Main main = Robolectric.buildActivity(Main.class).get();
		// the store's base URL, as the grid gives it
		main.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putString("dlBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/store").commit();
		// Registers block counts for external storage, so any free-space check on that path sees
		// room for the archive.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
		AddOnDownloader downloader = new AddOnDownloader(main, new StoreInventory(main, 1024), "Ginger",
				android.R.drawable.stat_sys_download, android.R.drawable.stat_sys_download, 7);
		// Only the name, the type and the file suffix matter here; they make the request paths
		// /anim/hat.1024.a.1.zip and /anim/hat.1023.a.1.zip under the store URL.
		AddOn hat = new AddOn("hat", "anim", "1.zip", 0, Collections.emptyMap(), Collections.emptySet(), "Hat",
				null, null, null, null, null, null, 0, null, null, null, null, 0, 0, 0, null, null, null, null, null);

		// an earlier attempt got the first 100 bytes of the 1023 archive
		File part = new File(downloader.getFolder(true), "hat.1023.a.1.zip");
		// The folder may not exist yet in a fresh test sandbox.
		part.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(part)) {
			// Exactly 100 bytes, which is why the resumed request must carry bytes=100-; the
			// archive must be at least that long.
			out.write(zip, 0, 100);
		}

		CountDownLatch done = new CountDownLatch(1);
		// A one-element array because the anonymous callback can only write to an effectively
		// final variable.
		Exception[] error = new Exception[1];
		assertTrue(downloader.enqueue(new AddOnDownloaderQueueItem(downloader, hat, new AddOnDownloaderInterface() {
			public void onCanceled() {
				done.countDown();
			}

			public void onStarted() {
			}

			public void onProgressChange(int percent, boolean extracting) {
			}

			public void onFinished() {
				done.countDown();
			}

			public void onError(Exception e) {
				error[0] = e;
				done.countDown();
			}
		})));
		// await returns false on timeout, so a stalled download fails with this message instead of
		// hanging the test.
		assertTrue("the download ends", done.await(20, TimeUnit.SECONDS));

		assertNull(error[0]);
		// An exact list: the 1024 archive asked without a Range header, then the 1023 one from
		// byte 100, and no retries or extra requests.
		assertEquals(Arrays.asList("/store/anim/hat.1024.a.1.zip null", "/store/anim/hat.1023.a.1.zip bytes=100-"),
				requests);
		// The extracted frame is stored with ".sd" appended to its entry name and must hold the
		// frame's bytes unchanged.
		assertArrayEquals(frame, Files.readAllBytes(new File(downloader.getFolder(true), "frames/hat/0.png.sd").toPath()));
		assertFalse("the archive is removed", part.exists());
		assertEquals(AddOnDownloader.State.INSTALLED, downloader.isAddOnInstalled(hat));
	}

	/** An add-on archive: the folders and one frame. */
	private static byte[] zip(byte[] frame) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			// Names ending in "/" are directory entries; each putNextEntry closes the entry before
			// it.
			zip.putNextEntry(new ZipEntry("frames/"));
			zip.putNextEntry(new ZipEntry("frames/hat/"));
			zip.putNextEntry(new ZipEntry("frames/hat/0.png"));
			zip.write(frame);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}
}
