/*
 * Runs JFFMPEG.main_ffmpeg with the Recorder's argument lists and reads its output back with
 * JCodec. For the video tests the conversion runs on its own thread; the test waits until that
 * thread sleeps, hands 20 RGB565 frames to addImage, waits until getFrameNumber shows all of them
 * taken, then calls setIsRunning(0) and joins. assertVideo then checks every frame's size, centre
 * colour and, for the 3gp case, the black pad, and that the audio track holds two seconds at 440
 * Hz. The mp3 test runs the conversion on the test thread and decodes the result; the last test
 * calls quit during a conversion and checks for a failing result and no file.
 */
package com.ixtenix.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixtenix.engine.sound.Signals;

import org.jcodec.api.FrameGrab;
import org.jcodec.codecs.mpa.Mp3Decoder;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The encoder as the Recorder runs it (its ffmpeg argument lists): RGB565 frames handed over one by
 * one and a raw PCM file in, a file out that a reader of its format opens, with those frames and
 * that sound.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JFFMPEGTest {

	/**
	 * 20 frames at the arguments' 10 frames per second make two seconds of video, as long as the
	 * two seconds of sound from pcm().
	 */
	private static final int W = 160, H = 240, FRAMES = 20, RATE = 16000;
	private static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Two seconds of a 440 Hz tone as the Recorder writes sound.pcm: s16le mono. */
	private File pcm() throws Exception {
		// 2 * RATE samples are two seconds; an RMS of 5000 gives a peak near 7071, well inside a
		// short.
		short[] tone = Signals.tone(440, 5000, RATE, 0, 2 * RATE);
		// Two bytes per sample, little-endian, to match the s16le input format in the arguments.
		ByteBuffer bytes = ByteBuffer.allocate(tone.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		bytes.asShortBuffer().put(tone);
		File f = tmp.newFile("sound.pcm");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes.array());
		}
		return f;
	}

	/** Starts a conversion and returns once it waits for frames. */
	private static Thread start(String[] args, AtomicInteger result) throws InterruptedException {
		// result keeps -1 until main_ffmpeg returns.
		Thread ffmpeg = new Thread(() -> result.set(JFFMPEG.main_ffmpeg(args.length, args)));
		ffmpeg.start();
		long end = System.currentTimeMillis() + 60000;
		// Waiting for TIMED_WAITING is taken as the conversion waiting for frames; after 60 s the
		// method returns anyway and the test fails later on its result.
		while (ffmpeg.getState() != Thread.State.TIMED_WAITING && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		return ffmpeg;
	}

	private static void awaitFrames(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		// Polls the converter's frame count every 20 ms, for at most 60 s.
		while (JFFMPEG.getFrameNumber() < n && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/**
	 * Runs the conversion while the frames come as the Recorder's composer gives them: in one reused
	 * buffer, red, green, blue, red...
	 */
	private static int convert(String[] args) throws Exception {
		AtomicInteger result = new AtomicInteger(-1);
		Thread ffmpeg = start(args, result);
		// One bitmap and one byte array serve for every frame, W * H * 2 = 76800 bytes since
		// RGB565 takes two bytes a pixel.
		Bitmap frame = Bitmap.createBitmap(W, H, Bitmap.Config.RGB_565);
		byte[] buffer = new byte[W * H * 2];
		for (int i = 0; i < FRAMES; i++) {
			frame.eraseColor(COLOURS[i % 3]);
			// The pixels are copied in the platform's native byte order.
			frame.copyPixelsToBuffer(ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()));
			JFFMPEG.addImage(i, buffer);
		}
		// setIsRunning(0) comes only once getFrameNumber has reached FRAMES, so all frames have
		// been taken before the input is ended.
		awaitFrames(FRAMES);
		JFFMPEG.setIsRunning(0);
		// If the thread has not finished within 60 s the result read next is still -1.
		ffmpeg.join(60000);
		return result.get();
	}

	private static void assertColour(int expected, int actual) {
		// Each channel may differ by up to 40 to allow for the codec's loss.
		assertTrue(Integer.toHexString(actual), Videos.near(expected, actual, 40));
	}

	/** The frames in order, and the sound at its rate, from the file. */
	private static void assertVideo(File out, int width, int height, int padLeft, int soundRate) throws Exception {
		try (SeekableByteChannel in = NIOUtils.readableChannel(out)) {
			FrameGrab grab = FrameGrab.createFrameGrab(in);
			for (int i = 0; i < FRAMES; i++) {
				Picture p = grab.getNativeFrame();
				assertEquals(width, p.getWidth());
				assertEquals(height, p.getHeight());
				assertColour(COLOURS[i % 3], Videos.rgbAt(p, width / 2, height / 2));
				if (padLeft > 0) {
					// In the 3gp case the 96 px picture sits 40 px from the left, so x 20 lies in
					// the black pad.
					assertColour(Color.BLACK, Videos.rgbAt(p, padLeft / 2, height / 2));
				}
			}
			// A 21st frame must not exist.
			assertEquals(null, grab.getNativeFrame());
		}
		try (SeekableByteChannel in = NIOUtils.readableChannel(out)) {
			// The file is opened a second time for its first audio track, whose packets are joined
			// and read as 16-bit little-endian samples.
			DemuxerTrack audio = MP4Demuxer.createMP4Demuxer(in).getAudioTracks().get(0);
			// 4 * soundRate bytes hold exactly two seconds of mono samples, for example 32000
			// bytes at 8000 Hz.
			ByteBuffer bytes = ByteBuffer.allocate(4 * soundRate).order(ByteOrder.LITTLE_ENDIAN);
			for (Packet p; (p = audio.nextFrame()) != null;) {
				bytes.put(p.getData());
			}
			short[] sound = new short[bytes.position() / 2];
			((ByteBuffer) bytes.flip()).asShortBuffer().get(sound);
			// The length may be off by one hundredth of a second: 80 samples at 8 kHz.
			assertEquals(2 * soundRate, sound.length, soundRate / 100);
			assertEquals(440, Signals.frequency(sound, 0, sound.length, soundRate), 2);
		}
	}

	@Test
	public void mp4HoldsTheFramesGivenAndTheSound() throws Exception {
		File out = new File(tmp.getRoot(), "video.mp4");
		String sound = pcm().getAbsolutePath();
		// Input one is raw RGB565 frames of 160x240 at 10 per second under the img-%04d path,
		// input two the PCM file; the output is MPEG-4 video scaled to 320x480 with the sound at
		// 16 kHz.
		String[] args = { "ffmpeg", "-y", "-analyzeduration", "0", "-f", "image2", "-r", "10", "-vcodec", "rawvideo",
				"-pix_fmt", "rgb565", "-s", W + "x" + H, "-i", new File(tmp.getRoot(), "img-%04d").getAbsolutePath(),
				"-analyzeduration", "0", "-f", "s16le", "-ar", "" + RATE, "-ac", "1", "-i", sound, "-vcodec", "mpeg4",
				"-g", "1000", "-b:a", "64k", "-b:v", "448k", "-r", "10", "-s", "320x480", "-aspect", "2:3", "-ar",
				"" + RATE, "-strict", "experimental", out + "" };
		assertEquals(0, convert(args));
		assertVideo(out, 320, 480, 0, RATE);
	}

	@Test
	public void threeGpIsPaddedToTheMmsFrameWithItsSoundAt8kHz() throws Exception {
		File out = new File(tmp.getRoot(), "video.3gp");
		String sound = pcm().getAbsolutePath();
		// The picture is scaled to 96x144 and padded to 176x144 with 40 px of black on the left;
		// the sound is resampled to 8000 Hz.
		String[] args = { "ffmpeg", "-y", "-analyzeduration", "0", "-f", "image2", "-r", "10", "-vcodec", "rawvideo",
				"-pix_fmt", "rgb565", "-s", W + "x" + H, "-i", new File(tmp.getRoot(), "img-%04d").getAbsolutePath(),
				"-analyzeduration", "0", "-f", "s16le", "-ar", "" + RATE, "-ac", "1", "-i", sound, "-acodec",
				"libopencore_amrnb", "-ab", "4.75k", "-b", "22k", "-vcodec", "h263", "-ac", "1", "-ar", "8000", "-r",
				"10", "-s", "96:144", "-vf", "pad=176:144:40:0:black", out + "" };
		assertEquals(0, convert(args));
		// Bytes 8 to 11 of an ISO media file are the major brand that follows the ftyp box type.
		assertEquals("3gp6", new String(Files.readAllBytes(out.toPath()), 8, 4, "US-ASCII"));
		assertVideo(out, 176, 144, 40, 8000);
	}

	@Test
	public void mp3RingtoneDecodesToTheSoundAt44kHz() throws Exception {
		File out = new File(tmp.getRoot(), "ringtone.mp3");
		String[] args = { "ffmpeg", "-y", "-analyzeduration", "0", "-f", "s16le", "-ar", "" + RATE, "-ac", "1", "-i",
				pcm().getAbsolutePath(), "-ar", "44100", "-acodec", "libmp3lame", out + "" };
		// With no image input there are no frames to hand over, so the conversion runs on the test
		// thread.
		assertEquals(0, JFFMPEG.main_ffmpeg(args.length, args));

		ByteBuffer mp3 = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
		Mp3Decoder decoder = new Mp3Decoder();
		// Room for four seconds of mono 16-bit samples at 44.1 kHz; each frame buffer holds 1152
		// samples of two channels at two bytes.
		ByteBuffer pcm = ByteBuffer.allocate(8 * 44100).order(ByteOrder.LITTLE_ENDIAN);
		ByteBuffer frame = ByteBuffer.allocate(1152 * 2 * 2);
		// Reading the metadata from a duplicate leaves mp3's position at the start for the
		// decoding loop.
		int rate = decoder.getCodecMeta(mp3.duplicate()).getSampleRate();
		// Decoding stops once no more than four bytes, the size of a frame header, remain.
		while (mp3.remaining() > 4) {
			frame.clear();
			pcm.put(decoder.decodeFrame(mp3, frame).getData());
		}
		short[] sound = new short[pcm.position() / 2];
		((ByteBuffer) pcm.flip()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sound);
		assertEquals(44100, rate);
		assertEquals(2 * 44100, sound.length, 44100 / 10);
		// The first and last tenth of a second, 4410 samples each, are left out of the frequency
		// measurement.
		assertEquals(440, Signals.frequency(sound, 4410, sound.length - 4410, 44100), 2);
	}

	@Test
	public void quitStopsTheConversionAndLeavesNoFile() throws Exception {
		File out = new File(tmp.getRoot(), "video.mp4");
		// No sound input and no -y; one all-zero frame is handed over before quit.
		String[] args = { "ffmpeg", "-f", "image2", "-vcodec", "rawvideo", "-s", W + "x" + H, "-i", "img-%04d",
				"-vcodec", "mpeg4", "-s", "320x480", out + "" };
		AtomicInteger result = new AtomicInteger(-1);
		Thread ffmpeg = start(args, result);
		JFFMPEG.addImage(0, new byte[W * H * 2]);
		awaitFrames(1);
		JFFMPEG.quit();
		ffmpeg.join(60000);
		// A conversion cut short by quit must not return 0 or leave the output file behind.
		assertTrue(result.get() != 0);
		assertFalse(out.exists());
	}
}
