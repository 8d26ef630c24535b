package com.ixtenix.talkingfriends.gui;

import static org.junit.Assert.fail;

import android.content.Context;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingginger.Player;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

/**
 * A start soon after a grid download, or without a network: the stored grid is fresh, so nothing is
 * downloaded, and the info screen's Shop and Website buttons show the stored URLs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StoredGridInfoButtonsTest {

	@Test
	public void aFreshStoredGridShowsTheShopAndWebsiteButtons() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// What the download of an earlier start left, its host list naming a server on this machine.
		try (ServerSocket gridHost = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			// The local listener is one of the grid hosts, so a download attempt against it is
			// observable.
			FunNetworks.setHplList(app, "https://apps.backend.example,https://127.0.0.1:" + gridHost.getLocalPort());
			FunNetworks.setVC(app, Util.getVersionCode(app));
			Util.storeData(app, "jsonResponse", "{}");
			// A data version equal to the app's version code and a last download of now make the
			// stored grid fresh. commit() writes before the game starts.
			Util.getGridSharedPreferences(app).edit().putInt("gridDataVersion", Util.getVersionCode(app))
					.putLong("lastGridDownload", System.currentTimeMillis())
					.putString("infoShopUrl", "https://shop.example/")
					.putString("infoWebsiteUrl", "https://web.example/").commit();

			GridInfoButtonsTest.assertShopAndWebsiteShow(Player.startGame().main);
			// A connection made during the start waits in the backlog and is accepted at once.
			// Only an empty backlog times out after 100 ms.
			gridHost.setSoTimeout(100);
			try {
				gridHost.accept();
				fail("the grid is downloaded again");
			} catch (SocketTimeoutException expected) {
				// no download asked the grid host
			}
		}
	}
}
