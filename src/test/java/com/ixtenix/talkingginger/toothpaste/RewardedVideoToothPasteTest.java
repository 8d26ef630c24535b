package com.ixtenix.talkingginger.toothpaste;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.talkingginger.Main;
import com.ixtenix.talkingginger.Player;
import com.ixtenix.talkingginger.StartGameTest;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/**
 * A rewarded video pays the toothpaste of the grid's pack named by the video's provider: the
 * shop's video row shows that amount, and the video, watched to its end in the ad SDK's activity,
 * adds it. A video skipped from the main scene's Video AD button adds nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RewardedVideoToothPasteTest {

	@Test
	public void aWatchedVideoPaysItsProvidersPackAndASkippedOneNothing() throws Exception {
		// The grid of an earlier start: 3 tubes for a video of the provider "miad", and another pack.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", 0).edit().putString("iapuPacks",
				"[{\"id\":\"miad\",\"items\":[{\"name\":\"toothpaste\",\"amount\":3}]},"
						+ "{\"id\":\"_clip\",\"items\":[{\"name\":\"toothpaste\",\"amount\":7}]}]")
				.commit();
		Player player = Player.startGame();
		Main main = player.main;
		ToothPasteManager toothPaste = main.getToothPasteManager();
		int before = toothPaste.getNumber();

		player.tap(R.id.toothPasteBuy);
		assertTrue("the shop lists the video", StartGameTest.idleUntil(10000,
				() -> main.findViewById(R.id.toothPasteBuyList) != null && ToothPasteShopPurchaseTest.pack(main, "3+") != null));
		// The 3+ row is the video's: 3 tubes from the pack whose id is the video's provider, not
		// the other pack's 7.
		Player.tap(ToothPasteShopPurchaseTest.pack(main, "3+"));
		ActivityController<MMRewardVideoActivity> video = player.cover(MMRewardVideoActivity.class);
		// Six seconds of main-looper time, so the close comes after the video has played to its
		// end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // watched to its end
		Player.tap(Player.button(video.get().getWindow().getDecorView(), "关闭"));
		Player.uncover(video);
		// Waited for, as the reward may arrive only after the ad's screen is gone.
		assertTrue(StartGameTest.idleUntil(10000, () -> toothPaste.getNumber() == before + 3));

		player.tap(R.id.wardrobeHeaderButtonClose);
		// The tap waits until the button is back and the app is no longer soft-paused from the
		// first video.
		assertTrue("a new video is offered", StartGameTest.idleUntil(10000,
				() -> main.findViewById(R.id.buttonVideoAd).isShown() && !main.isAppSoftPaused()));
		player.tap(R.id.buttonVideoAd);
		video = player.cover(MMRewardVideoActivity.class);
		// Skipped at once, with no looper time for the video to play.
		Player.tap(Player.button(video.get().getWindow().getDecorView(), "跳过"));
		Player.uncover(video);
		// Room for a late reward before checking that none came.
		Player.runFor(1000);
		assertEquals(before + 3, toothPaste.getNumber());
	}
}
