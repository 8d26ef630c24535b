package com.ixtenix.ffmpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixtenix.funnetworks.util.Logger;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rational;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.boxes.FileTypeBox;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import com.google.common.io.Files;

import de.sciss.jump3r.mp3.BitStream;
import de.sciss.jump3r.mp3.GainAnalysis;
import de.sciss.jump3r.mp3.GetAudio;
import de.sciss.jump3r.mp3.ID3Tag;
import de.sciss.jump3r.mp3.Lame;
import de.sciss.jump3r.mp3.LameGlobalFlags;
import de.sciss.jump3r.mp3.MPEGMode;
import de.sciss.jump3r.mp3.Parse;
import de.sciss.jump3r.mp3.Presets;
import de.sciss.jump3r.mp3.Quantize;
import de.sciss.jump3r.mp3.QuantizePVT;
import de.sciss.jump3r.mp3.Reservoir;
import de.sciss.jump3r.mp3.Takehiro;
import de.sciss.jump3r.mp3.VBRTag;
import de.sciss.jump3r.mp3.VbrMode;
import de.sciss.jump3r.mp3.Version;
import de.sciss.jump3r.mpg.Common;
import de.sciss.jump3r.mpg.Interface;
import de.sciss.jump3r.mpg.MPGLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

/**
 * The encoder the Recorder feeds, in Java, taking ffmpeg's command line. Images are either raw
 * RGB565 frames handed over with addImage (input "-vcodec rawvideo -pix_fmt rgb565 -s WxH") or a
 * numbered file pattern ("-f image2 -i dir/%04d.jpg"); sound is a raw s16le mono file. The output
 * (last argument) is written as:
 * <ul>
 * <li>MP4 ("-vcodec mpeg4"): H.264 video (jcodec) and 16-bit PCM sound, at the "-s" size and "-r"
 * rate, with the "-aspect" display ratio. jcodec has no MPEG-4 part 2 or AAC encoder, so these
 * two stand in for them.</li>
 * <li>3GP ("-vcodec h263", "-acodec libopencore_amrnb"): no H.263 or AMR-NB encoder is at hand;
 * the nearest written is the same H.264 + PCM pair in a 3GPP-branded file, at the "-s" size padded
 * as "-vf pad" says, sound at the "-ar" rate (8 kHz).</li>
 * <li>MP3 ("-acodec libmp3lame", no video output): MPEG-1 layer III by jump3r at the "-ar"
 * rate.</li>
 * </ul>
 * Frames given with addImage are encoded as they come. main_ffmpeg returns once setIsRunning(0)
 * has said no more frames come and the output is written, or at once after quit().
 */
public class JFFMPEG {

	private static final String TAG = JFFMPEG.class.getName();

	/**
	 * Guards frames, isRunning and quit. frameNumber is volatile, so getFrameNumber can read it
	 * without the lock.
	 */
	private static final Object lock = new Object();
	/** Frames handed over and not yet encoded, by number. */
	private static final TreeMap<Integer, byte[]> frames = new TreeMap<Integer, byte[]>();
	/** 1: frames may come; 2: the recording has stopped, the last frames are being composed; 0: no more frames. */
	private static int isRunning = 1;
	private static boolean quit;
	private static volatile int frameNumber;

	/**
	 * Frame n of the current run; the buffer is the caller's to reuse, so it is copied. Frame 0
	 * starts a new run.
	 */
	public static void addImage(int n, byte[] rgb565) {
		synchronized (lock) {
			if (n == 0) {
				// Drops frames left over from an earlier run.
				frames.clear();
			}
			frames.put(n, rgb565.clone());
			lock.notifyAll();
		}
	}

	public static void setIsRunning(int running) {
		synchronized (lock) {
			isRunning = running;
			lock.notifyAll();
		}
	}

	/**
	 * Stops a running main_ffmpeg; it returns without writing the output.
	 */
	public static void quit() {
		synchronized (lock) {
			quit = true;
			// Frees the waiting frames at once. takeFrames and writeMp3 see quit at their next
			// check.
			frames.clear();
			lock.notifyAll();
		}
	}

	/**
	 * Frames encoded so far in the current run.
	 */
	public static int getFrameNumber() {
		return frameNumber;
	}

	/**
	 * CPU family as the NDK's cpufeatures numbers it: 1 ARM (32-bit), 2 x86, 3 MIPS, 4 ARM64,
	 * 5 x86-64, 0 unknown.
	 */
	public static int getCPUFamily() {
		// An unset property reads as empty and so gives 0.
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
		if (arch.startsWith("aarch64") || arch.startsWith("arm64")) {
			return 4;
		}
		if (arch.startsWith("arm")) {
			return 1;
		}
		if (arch.equals("x86_64") || arch.equals("amd64")) {
			return 5;
		}
		// i[3-6]86 covers i386 to i686.
		if (arch.equals("x86") || arch.matches("i[3-6]86")) {
			return 2;
		}
		if (arch.startsWith("mips")) {
			return 3;
		}
		return 0;
	}

	/**
	 * For the ARM family, bit 0 is ARMv7 (also set on an ARMv8 CPU running 32-bit code).
	 */
	public static int getCPUFeatures() {
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.US);
		// getCPUFamily has already taken out arm64 and aarch64, so armv8 here is 32-bit code.
		if (getCPUFamily() == 1 && (arch.startsWith("armv7") || arch.startsWith("armv8"))) {
			return 1;
		}
		return 0;
	}

	/**
	 * Runs one conversion; 0 when the output was written.
	 */
	public static int main_ffmpeg(int argc, String[] argv) {
		synchronized (lock) {
			// Reset under the lock, so a quit or a stop left from an earlier run does not end this
			// one. A quit() made before this line is undone.
			isRunning = 1;
			quit = false;
			frameNumber = 0;
		}
		Args args;
		try {
			// Only the first argc arguments count.
			args = new Args(Arrays.copyOf(argv, argc));
		} catch (RuntimeException e) {
			// Bad numbers, too few fields or raw input without -s end here. The output file has
			// not been opened yet.
			Logger.error(TAG, "Cannot read the arguments %s", Arrays.toString(argv), e);
			return 1;
		}
		File out = new File(args.output);
		try {
			VideoEncoderTrack encoder = args.outVideo ? new VideoEncoderTrack(out, args) : null;
			boolean done = takeFrames(args, encoder);
			// On quit the partly written file is deleted. 2 tells a quit from a failure, which is
			// 1.
			if (!done) {
				if (encoder != null) {
					encoder.close();
				}
				out.delete();
				return 2;
			}
			// Without a sound input the sound is empty. The MP4 then gets no audio track, and the
			// MP3 holds only the flush.
			short[] pcm = args.soundIn == null ? new short[0] : readPcm(new File(args.soundIn));
			if (encoder != null) {
				// The video path resamples here, while LAME converts the rate itself from
				// in_samplerate to out_samplerate.
				encoder.finish(resample(pcm, args.soundInRate, args.soundOutRate), args.soundOutRate);
			} else {
				writeMp3(out, pcm, args.soundInRate, args.soundOutRate);
			}
			Logger.debug(TAG, "Wrote %s: %d frames, %d samples", out, frameNumber, pcm.length);
			return 0;
		} catch (IOException e) {
			Logger.error(TAG, "Cannot write %s", out, e);
			out.delete();
			return 1;
		}
	}

	/**
	 * Takes the frames in order, encoding each (or only counting it when there is no video output),
	 * until no more come. False when quit.
	 */
	private static boolean takeFrames(Args args, VideoEncoderTrack encoder) throws IOException {
		// A pattern needs no setIsRunning: it ends at the first missing number. A file that will
		// not decode is skipped and not counted.
		if (!args.rawFrames) {
			if (args.framePattern == null) {
				return true;
			}
			// Starts at the first of 0 to 4 that exists, else at 0.
			for (int i = firstPatternIndex(args.framePattern); ; i++) {
				File f = new File(String.format(Locale.US, args.framePattern, i));
				if (!f.exists()) {
					return true;
				}
				Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
				if (b == null) {
					continue;
				}
				int[] rgb = new int[b.getWidth() * b.getHeight()];
				b.getPixels(rgb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
				if (encoder != null) {
					encoder.addFrame(rgb, b.getWidth(), b.getHeight());
				}
				b.recycle();
				frameNumber++;
				synchronized (lock) {
					if (quit) {
						return false;
					}
				}
			}
		}
		int next = 0;
		for (;;) {
			byte[] frame;
			synchronized (lock) {
				// Waits until frame next has come, quit, or isRunning is 0. While it is 2, frames
				// are still awaited. The 500 ms is a backstop, because addImage, setIsRunning and
				// quit all notify.
				while (!quit && isRunning != 0 && !frames.containsKey(next)) {
					try {
						lock.wait(500);
					} catch (InterruptedException e) {
					}
				}
				if (quit) {
					return false;
				}
				frame = frames.remove(next);
				// Null here means isRunning is 0 and frame next never came.
				if (frame == null) {
					// No more frames come: any left after a gap are taken in order.
					if (frames.isEmpty()) {
						return true;
					}
					// Say 0 to 4 are encoded, 5 never came, and 6 and 7 are waiting: encoding goes
					// on at 6.
					next = frames.firstKey();
					frame = frames.remove(next);
				}
			}
			// Encoded outside the lock, so addImage is not held up meanwhile.
			if (encoder != null) {
				encoder.addFrame(rgb565ToRgb(frame, args.inWidth, args.inHeight), args.inWidth, args.inHeight);
			}
			frameNumber++;
			next++;
		}
	}

	private static int firstPatternIndex(String pattern) {
		for (int i = 0; i <= 4; i++) {
			if (new File(String.format(Locale.US, pattern, i)).exists()) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * RGB565 pixels as Bitmap.copyPixelsToBuffer leaves them (native byte order) to 0xRRGGBB.
	 */
	static int[] rgb565ToRgb(byte[] data, int width, int height) {
		int[] rgb = new int[width * height];
		boolean little = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;
		// A short buffer leaves the rest of the pixels black, and extra bytes are ignored.
		int n = Math.min(rgb.length, data.length / 2);
		for (int i = 0; i < n; i++) {
			int lo = data[2 * i] & 0xff, hi = data[2 * i + 1] & 0xff;
			// Little-endian puts the high byte second.
			int v = little ? (hi << 8) | lo : (lo << 8) | hi;
			int r = (v >> 11) & 0x1f, g = (v >> 5) & 0x3f, b = v & 0x1f;
			// 5 and 6 bits are widened to 8 by repeating their top bits, so 0xFFFF gives 0xFFFFFF
			// and not 0xF8FCF8.
			rgb[i] = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (b << 3 | b >> 2);
		}
		return rgb;
	}

	private static short[] readPcm(File file) throws IOException {
		if (!file.exists()) {
			// A missing sound file is silence, not an error.
			return new short[0];
		}
		byte[] bytes = Files.toByteArray(file);
		// An odd last byte is dropped.
		short[] pcm = new short[bytes.length / 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
		return pcm;
	}

	/**
	 * Linear interpolation from one sampling rate to another.
	 */
	private static short[] resample(short[] pcm, int from, int to) {
		if (from == to || from <= 0 || to <= 0 || pcm.length == 0) {
			return pcm;
		}
		// The length scales with the rates: 16000 samples from 16000 Hz to 8000 Hz gives 8000.
		// long keeps length * to from overflowing int.
		int n = (int) ((long) pcm.length * to / from);
		short[] out = new short[n];
		for (int i = 0; i < n; i++) {
			double pos = (double) i * from / to;
			int i0 = (int) pos;
			double frac = pos - i0;
			// Clamped, so the last sample repeats at the end.
			int a = pcm[Math.min(i0, pcm.length - 1)];
			int b = pcm[Math.min(i0 + 1, pcm.length - 1)];
			out[i] = (short) Math.round(a + (b - a) * frac);
		}
		return out;
	}

	/**
	 * H.264 video plus PCM sound in an MP4 (or 3GPP-branded) file.
	 */
	private static class VideoEncoderTrack {
		private final SeekableByteChannel channel;
		private final MP4Muxer muxer;
		private final MuxerTrack videoTrack;
		private final H264Encoder h264;
		private final Args args;
		private final Picture picture;
		private ByteBuffer buffer;
		private int nFrames;

		VideoEncoderTrack(File out, Args args) throws IOException {
			this.args = args;
			File dir = out.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			channel = NIOUtils.writableChannel(out);
			if (args.is3gp) {
				muxer = new MP4Muxer(channel, FileTypeBox.createFileTypeBox("3gp6", 0,
						Arrays.asList("3gp6", "3gp5", "isom")));
			} else {
				muxer = MP4Muxer.createMP4Muxer(channel, Brand.MP4);
			}
			VideoCodecMeta meta = VideoCodecMeta.createSimpleVideoCodecMeta(
					new Size(args.frameWidth, args.frameHeight), ColorSpace.YUV420J);
			if (args.aspectX > 0 && args.aspectY > 0) {
				// Pixel aspect is the display ratio times height over width. 16:9 at 640x480 gives
				// 7680:5760, which is 4:3.
				meta.setPixelAspectRatio(Rational.reduce(args.aspectX * args.frameHeight,
						args.aspectY * args.frameWidth));
			}
			videoTrack = muxer.addVideoTrack(Codec.H264, meta);
			// Constant quality: "-b:v" is not followed, since jcodec's fixed rate control makes streams
			// that decode to wrong colours once a frame changes much.
			h264 = H264Encoder.createH264Encoder();
			picture = Picture.create(args.frameWidth, args.frameHeight, ColorSpace.YUV420J);
		}

		public void addFrame(int[] rgb, int width, int height) throws IOException {
			toPicture(rgb, width, height);
			if (buffer == null) {
				// Sized once from the first picture, since every picture has the same size.
				buffer = ByteBuffer.allocate(h264.estimateBufferSize(picture));
			}
			buffer.clear();
			VideoEncoder.EncodedFrame encoded = h264.encodeFrame(picture, buffer);
			ByteBuffer data = encoded.getData();
			// buffer is cleared and reused for the next frame, so the packet gets bytes of its
			// own.
			ByteBuffer copy = ByteBuffer.allocate(data.remaining());
			copy.put(data);
			copy.flip();
			// Times are in units of 1/fps: frame n starts at n and lasts 1.
			videoTrack.addFrame(Packet.createPacket(copy, nFrames, args.fps, 1, nFrames,
					encoded.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
			nFrames++;
		}

		/**
		 * Scales the frame into the video area (bilinear), pads the rest black, and converts to
		 * full-range YUV 4:2:0 (jcodec keeps samples as value - 128).
		 */
		private void toPicture(int[] rgb, int width, int height) {
			int fw = args.frameWidth, fh = args.frameHeight;
			byte[] y = picture.getPlaneData(0), u = picture.getPlaneData(1), v = picture.getPlaneData(2);
			int cw = (fw + 1) / 2;
			int[] r = new int[fw * fh], g = new int[fw * fh], b = new int[fw * fh];
			for (int oy = 0; oy < fh; oy++) {
				for (int ox = 0; ox < fw; ox++) {
					// The frame pixel shifted by the pad offset. Outside the outWidth x outHeight
					// picture, c stays 0, which is black.
					int px = ox - args.padLeft, py = oy - args.padTop;
					int c = 0;
					if (px >= 0 && py >= 0 && px < args.outWidth && py < args.outHeight) {
						// Maps pixel centres. From 320 to 640 wide, px 0 gives -0.25, which sample
						// clamps to 0.
						c = sample(rgb, width, height, (px + 0.5) * width / args.outWidth - 0.5,
								(py + 0.5) * height / args.outHeight - 0.5);
					}
					int i = oy * fw + ox;
					r[i] = (c >> 16) & 0xff;
					g[i] = (c >> 8) & 0xff;
					b[i] = c & 0xff;
					// BT.601 weights at full range, as ColorSpace.YUV420J is.
					int luma = (int) Math.round(0.299 * r[i] + 0.587 * g[i] + 0.114 * b[i]);
					y[i] = (byte) (clip(luma) - 128);
				}
			}
			for (int cy = 0; cy < (fh + 1) / 2; cy++) {
				for (int cx = 0; cx < cw; cx++) {
					double sr = 0, sg = 0, sb = 0;
					int n = 0;
					// Each chroma sample averages the pixels of its 2x2 block that lie inside the
					// frame. n counts them.
					for (int dy = 0; dy < 2; dy++) {
						for (int dx = 0; dx < 2; dx++) {
							int ox = 2 * cx + dx, oy = 2 * cy + dy;
							if (ox < fw && oy < fh) {
								int i = oy * fw + ox;
								sr += r[i];
								sg += g[i];
								sb += b[i];
								n++;
							}
						}
					}
					sr /= n;
					sg /= n;
					sb /= n;
					int cb = (int) Math.round(-0.168736 * sr - 0.331264 * sg + 0.5 * sb + 128);
					int cr = (int) Math.round(0.5 * sr - 0.418688 * sg - 0.081312 * sb + 128);
					// Stored minus 128, so 128 (no colour) is kept as 0.
					u[cy * cw + cx] = (byte) (clip(cb) - 128);
					v[cy * cw + cx] = (byte) (clip(cr) - 128);
				}
			}
		}

		private static int sample(int[] rgb, int width, int height, double x, double y) {
			// Clamped, so the edge pixels repeat beyond the border.
			x = Math.max(0, Math.min(width - 1, x));
			y = Math.max(0, Math.min(height - 1, y));
			int x0 = (int) x, y0 = (int) y;
			int x1 = Math.min(width - 1, x0 + 1), y1 = Math.min(height - 1, y0 + 1);
			double fx = x - x0, fy = y - y0;
			int ret = 0;
			// One pass per channel: shift 0 is blue, 8 green and 16 red.
			for (int shift = 0; shift <= 16; shift += 8) {
				double top = ((rgb[y0 * width + x0] >> shift) & 0xff) * (1 - fx) + ((rgb[y0 * width + x1] >> shift) & 0xff) * fx;
				double bottom = ((rgb[y1 * width + x0] >> shift) & 0xff) * (1 - fx) + ((rgb[y1 * width + x1] >> shift) & 0xff) * fx;
				ret |= clip((int) Math.round(top * (1 - fy) + bottom * fy)) << shift;
			}
			return ret;
		}

		void finish(short[] pcm, int sampleRate) throws IOException {
			try {
				if (pcm.length > 0) {
					// Added only now, once all frames are in, and left out when there is no sound.
					PCMMP4MuxerTrack audioTrack = muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(sampleRate));
					ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
					bytes.asShortBuffer().put(pcm);
					audioTrack.addSamples(bytes);
				}
				muxer.finish();
			} finally {
				// Runs on failure too, so the channel is never left open.
				close();
			}
		}

		public void close() {
			NIOUtils.closeQuietly(channel);
		}
	}

	private static int clip(int v) {
		return v < 0 ? 0 : v > 255 ? 255 : v;
	}

	/**
	 * Mono MPEG audio layer III by jump3r's LAME port, from samples at inRate to a file at outRate.
	 */
	private static void writeMp3(File out, short[] pcm, int inRate, int outRate) throws IOException {
		GetAudio getAudio = new GetAudio();
		GainAnalysis gainAnalysis = new GainAnalysis();
		BitStream bitStream = new BitStream();
		Presets presets = new Presets();
		QuantizePVT quantizePVT = new QuantizePVT();
		Quantize quantize = new Quantize();
		VBRTag vbrTag = new VBRTag();
		Version version = new Version();
		ID3Tag id3Tag = new ID3Tag();
		Reservoir reservoir = new Reservoir();
		Takehiro takehiro = new Takehiro();
		Parse parse = new Parse();
		MPGLib mpgLib = new MPGLib();
		Interface intf = new Interface();
		Common common = new Common();
		Lame lame = new Lame();

		// The modules point at each other, so all are made first and wired after. lame_init comes
		// only once the wiring is done.
		lame.setModules(gainAnalysis, bitStream, presets, quantizePVT, quantize, vbrTag, version, id3Tag, mpgLib);
		bitStream.setModules(gainAnalysis, mpgLib, version, vbrTag);
		id3Tag.setModules(bitStream, version);
		presets.setModules(lame);
		quantize.setModules(bitStream, reservoir, quantizePVT, takehiro);
		quantizePVT.setModules(takehiro, reservoir, lame.enc.psy);
		reservoir.setModules(bitStream);
		takehiro.setModules(quantizePVT);
		vbrTag.setModules(lame, bitStream, version);
		getAudio.setModules(parse, mpgLib);
		parse.setModules(version, id3Tag, presets);
		mpgLib.setModules(intf, common);
		intf.setModules(vbrTag, common);

		LameGlobalFlags gfp = lame.lame_init();
		gfp.num_channels = 1;
		gfp.in_samplerate = inRate;
		gfp.out_samplerate = outRate;
		gfp.mode = MPEGMode.MONO;
		gfp.VBR = VbrMode.vbr_off;
		// A constant 64 kbit/s, with no VBR header and no ID3 tag.
		gfp.brate = 64;
		gfp.quality = 5;
		gfp.bWriteVbrTag = false;
		gfp.write_id3tag_automatic = false;
		if (lame.lame_init_params(gfp) < 0) {
			throw new IOException("MP3 encoder refused " + inRate + " Hz to " + outRate + " Hz");
		}

		File dir = out.getParentFile();
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		OutputStream os = new FileOutputStream(out);
		try {
			// One MPEG-1 layer III frame holds 1152 samples.
			int block = 1152;
			int[] samples = new int[block];
			// LAME's worst case is 1.25 x samples + 7200 bytes. For 1152 samples that is 8640.
			byte[] mp3 = new byte[(int) (1.25 * block) + 7200];
			for (int pos = 0; pos < pcm.length; pos += block) {
				int n = Math.min(block, pcm.length - pos);
				for (int i = 0; i < n; i++) {
					// jump3r takes 32-bit samples: 16-bit values in the upper half
					samples[i] = pcm[pos + i] << 16;
				}
				// Mono, so the same array goes in as left and right. Only n samples are read, so
				// stale values past n in a short last block are not encoded.
				int written = lame.lame_encode_buffer_int(gfp, samples, samples, n, mp3, 0, mp3.length);
				if (written < 0) {
					throw new IOException("MP3 encoding failed: " + written);
				}
				os.write(mp3, 0, written);
				synchronized (lock) {
					if (quit) {
						// Thrown as an IOException, so main_ffmpeg deletes the file and returns 1,
						// not 2.
						throw new IOException("quit");
					}
				}
			}
			// Writes out the samples the encoder still holds.
			int written = lame.lame_encode_flush(gfp, mp3, 0, mp3.length);
			if (written > 0) {
				os.write(mp3, 0, written);
			}
		} finally {
			// Runs on failure and on quit too.
			os.close();
			lame.lame_close(gfp);
		}
	}

	/**
	 * What main_ffmpeg needs from an ffmpeg command line.
	 */
	static class Args {
		String output;
		boolean rawFrames;
		String framePattern;
		int inWidth, inHeight;
		String soundIn;
		/**
		 * Kept when the sound input has no -ar of its own.
		 */
		int soundInRate = 16000;
		boolean outVideo = true;
		boolean is3gp;
		int outWidth, outHeight;
		int frameWidth, frameHeight, padLeft, padTop;
		int aspectX, aspectY;
		int fps = 10;
		int soundOutRate;

		Args(String[] argv) {
			// The last argument is always the output, and argv[0] is skipped as the program name.
			output = argv[argv.length - 1];
			List<String[]> pending = new ArrayList<String[]>();
			String vcodec = null, acodec = null, size = null, pad = null;
			int outRate = 0;
			// options before an "-i" belong to that input, the others to the output
			for (int i = 1; i < argv.length - 1; i++) {
				String opt = argv[i];
				// Every option takes the next word as its value. A word without a dash, or an
				// option with no value before the output, is skipped.
				if (!opt.startsWith("-") || i + 1 >= argv.length - 1) {
					continue;
				}
				String value = argv[++i];
				if (opt.equals("-i")) {
					readInput(pending, value);
					// Each input consumes the options gathered before it.
					pending.clear();
				} else if (opt.equals("-y")) {
					// -y has no value, so the word after it is read as an option.
					i--;
				} else {
					pending.add(new String[] { opt, value });
				}
			}
			// What is still pending after the last -i is the output's.
			for (String[] o : pending) {
				if (o[0].equals("-vcodec")) {
					vcodec = o[1];
				} else if (o[0].equals("-acodec")) {
					acodec = o[1];
				} else if (o[0].equals("-s")) {
					size = o[1];
				} else if (o[0].equals("-vf")) {
					pad = o[1];
				} else if (o[0].equals("-ar")) {
					outRate = Integer.parseInt(o[1]);
				} else if (o[0].equals("-r")) {
					fps = Integer.parseInt(o[1]);
				} else if (o[0].equals("-aspect")) {
					String[] a = o[1].split(":");
					aspectX = Integer.parseInt(a[0]);
					aspectY = Integer.parseInt(a[1]);
				}
			}
			// Video comes only from image input, and never for MP3, whether chosen by codec or by
			// file name.
			outVideo = (rawFrames || framePattern != null) && !"libmp3lame".equals(acodec)
					&& !output.toLowerCase(Locale.US).endsWith(".mp3");
			is3gp = "h263".equals(vcodec) || output.toLowerCase(Locale.US).endsWith(".3gp");
			// Without -ar on the output, the sound keeps the input rate.
			soundOutRate = outRate > 0 ? outRate : soundInRate;
			if (!outVideo) {
				return;
			}
			if (size != null) {
				int[] wh = parseSize(size);
				outWidth = wh[0];
				outHeight = wh[1];
			} else {
				outWidth = inWidth;
				outHeight = inHeight;
			}
			frameWidth = outWidth;
			frameHeight = outHeight;
			// pad=W:H:X:Y gives the frame size, then the picture's offset in it. Any other -vf is
			// ignored.
			if (pad != null && pad.startsWith("pad=")) {
				String[] p = pad.substring(4).split(":");
				frameWidth = Integer.parseInt(p[0]);
				frameHeight = Integer.parseInt(p[1]);
				padLeft = Integer.parseInt(p[2]);
				padTop = Integer.parseInt(p[3]);
			}
			// 4:2:0 needs even sizes
			frameWidth &= ~1;
			frameHeight &= ~1;
			// Checked only for video output, so an MP3 made from raw frames needs no -s.
			if (rawFrames && (inWidth <= 0 || inHeight <= 0)) {
				throw new IllegalArgumentException("raw frames without -s");
			}
		}

		private void readInput(List<String[]> options, String input) {
			boolean raw = false, pcm = false;
			String size = null;
			int rate = 0;
			for (String[] o : options) {
				if (o[0].equals("-vcodec") && o[1].equals("rawvideo")) {
					raw = true;
				} else if (o[0].equals("-f") && o[1].equals("s16le")) {
					pcm = true;
				} else if (o[0].equals("-s")) {
					size = o[1];
				} else if (o[0].equals("-ar")) {
					rate = Integer.parseInt(o[1]);
				}
			}
			// s16le input is the sound, rawvideo input the raw frames, and any other input the
			// image pattern.
			if (pcm) {
				soundIn = input;
				if (rate > 0) {
					soundInRate = rate;
				}
			} else if (raw) {
				rawFrames = true;
				// Raw input without -s throws here, and main_ffmpeg reports that as unreadable
				// arguments.
				int[] wh = parseSize(size);
				inWidth = wh[0];
				inHeight = wh[1];
			} else {
				framePattern = input;
			}
		}

		private static int[] parseSize(String size) {
			// Takes WxH or W:H, as "640x480" or "640:480".
			String[] p = size.split("[x:]");
			return new int[] { Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()) };
		}
	}
}
