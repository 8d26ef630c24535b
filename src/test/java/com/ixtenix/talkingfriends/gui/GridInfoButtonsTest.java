package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The grid the game downloads at start, from a server on this machine that the stored host list
 * names, as an earlier grid leaves it: its shop and website URLs show the info screen's Shop and
 * Website buttons, which load them, and its wheel rewards give the prize wheel its slices.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GridInfoButtonsTest {

	private HttpsServer server;

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void aDownloadedGridShowsTheShopAndWebsiteButtonsAndFillsTheWheel() throws Exception {
		serveGrid("{\"infoShopUrl\":\"https://shop.example/\",\"infoWebsiteUrl\":\"https://web.example/\","
				+ "\"wheelRewardNormal\":[\"5\",\"0\",\"5\",\"0\",\"5\",\"0\",\"5\",\"0\"],"
				+ "\"wheelRewardPush\":[\"5\",\"5\",\"5\",\"5\",\"5\",\"5\",\"5\",\"5\"]}");
		Main main = Player.startGame().main;
		assertTrue("the grid is downloaded", StartGameTest.idleUntil(20000,
				() -> main.getSharedPreferences("prefs", 0).contains("infoShopUrl")));
		assertTrue("the wheel has its slices", StartGameTest.idleUntil(10000,
				() -> main.getRouletteViewHelper().getConfig().isReady()));
		assertShopAndWebsiteShow(main);
	}

	/** The info screen shows Shop and Website, and Shop loads the grid's shop page. */
	static void assertShopAndWebsiteShow(Main main) throws InterruptedException {
		Player.tap(main.findViewById(R.id.buttonInfo));
		View shop = main.findViewById(R.id.infoWebButtonUrlShop);
		assertTrue("the shop button shows", StartGameTest.idleUntil(10000, () -> shop != null && shop.isShown()));
		assertTrue("the website button shows", main.findViewById(R.id.infoWebButtonUrlWebsite).isShown());
		Player.tap(shop);
		assertTrue("the shop loads", StartGameTest.idleUntil(10000, () -> {
			WebView web = (WebView) main.findViewById(R.id.infoWebWebView);
			return web != null && "https://shop.example/".equals(shadowOf(web).getLastLoadedUrl());
		}));
	}

	/**
	 * Serves the grid over HTTPS on this machine, with a key made for it that this machine trusts,
	 * and stores the host list of an earlier grid of this version that names the server.
	 */
	private void serveGrid(String grid) throws Exception {
		// The pid keeps parallel test JVMs from sharing the file. Deleting it lets keytool make
		// the alias anew.
		File keys = new File("target/grid-server-" + ProcessHandle.current().pid() + ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "grid",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-validity", "2")
				.inheritIO().start();
		// A nonzero exit means no key was made.
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store serves as trust store, so the self-signed key is trusted.
		trustManagers.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// Default for every HttpsURLConnection in this JVM, so the game's downloads trust the
		// server.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", exchange -> {
			// Only grid paths get the grid. Every other path gets empty JSON.
			byte[] body = (exchange.getRequestURI().getPath().startsWith("/rest/talkingFriends/") ? grid : "{}")
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();

		Context app = RuntimeEnvironment.getApplication();
		// The local server comes after another host, as an earlier grid stores the list.
		FunNetworks.setHplList(app, "https://apps.backend.example,https://127.0.0.1:" + server.getAddress().getPort());
		// The current version code makes the stored host list count instead of the built-in hosts.
		FunNetworks.setVC(app, Util.getVersionCode(app));
		// A last download at 1 ms makes the grid old, so the check at start downloads it.
		Util.getGridSharedPreferences(app).edit().putLong("lastGridDownload", 1).commit();
	}
}
