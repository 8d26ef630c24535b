/*
 * Builds an AVI file in one pass. The constructor writes provisional headers and opens the movi
 * list. addFrame and addAudio append chunks and keep a 16-byte idx1 entry for each in memory.
 * close appends the index, then seeks back to rewrite the headers with final counts and to patch
 * the RIFF and movi sizes. Rewriting in place works because the header layout depends only on
 * whether audio is present, so both passes write the same number of bytes.
 */
package com.ixtenix.jpeg2avi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a RIFF AVI file: one video stream of compressed frames (JPEG for "MJPG") and, when given,
 * one PCM sound stream, with an idx1 index. Headers are written first with empty counts and filled
 * in by close().
 */
public class Avi {

	private static final int AVIF_HASINDEX = 0x10;
	private static final int AVIIF_KEYFRAME = 0x10;

	private final RandomAccessFile file;
	private final int width, height, fps;
	private final String fourcc;
	private final AviAudio audio;
	/**
	 * Holds one idx1 entry per chunk, in write order, until close appends them.
	 */
	private final ByteArrayOutputStream index = new ByteArrayOutputStream();

	/**
	 * File offset of the movi LIST tag; close patches the size four bytes after it, and index
	 * offsets are measured from it.
	 */
	private long moviPos;
	private int nFrames;
	private long nAudioBytes;
	/**
	 * Largest chunk payload seen so far, written as the suggested buffer size and used in the
	 * data-rate estimate.
	 */
	private int maxChunk;

	public Avi(String path, int width, int height, String fourcc, int fps, AviAudio audio) throws IOException {
		this.width = width;
		this.height = height;
		this.fourcc = fourcc;
		this.fps = fps;
		this.audio = audio;
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		writeHeaders();
		moviPos = file.getFilePointer();
		writeFourcc("LIST");
		// Placeholder movi size, patched by close.
		writeInt(0);
		writeFourcc("movi");
	}

	public void addFrame(byte[] data, int len) throws IOException {
		// Chunk ids prefixed "00" belong to stream 0 (video), "01" to stream 1 (audio).
		writeChunk("00dc", data, len);
		nFrames++;
	}

	public void addAudio(byte[] data, int len) throws IOException {
		if (audio == null) {
			throw new IOException("This AVI has no sound stream");
		}
		writeChunk("01wb", data, len);
		// Counts payload bytes without padding; writeHeaders divides this by blockAlign to get the
		// audio length.
		nAudioBytes += len;
	}

	public void close() throws IOException {
		try {
			// Taken before idx1 is written, so the movi size covers only the chunks.
			long moviEnd = file.getFilePointer();
			byte[] idx = index.toByteArray();
			writeFourcc("idx1");
			writeInt(idx.length);
			file.write(idx);
			long end = file.getFilePointer();

			file.seek(0);
			writeHeaders();
			file.seek(4);
			// The RIFF size excludes the 8-byte tag and size field, so a 10,000-byte file records
			// 9,992.
			writeInt((int) (end - 8));
			file.seek(moviPos + 4);
			writeInt((int) (moviEnd - moviPos - 8));
		} finally {
			file.close();
		}
	}

	private void writeChunk(String id, byte[] data, int len) throws IOException {
		long pos = file.getFilePointer();
		writeFourcc(id);
		writeInt(len);
		file.write(data, 0, len);
		// Pads odd payloads to an even length; the size field and index keep the unpadded len, so
		// len 1001 writes 8 + 1001 + 1 bytes.
		if ((len & 1) != 0) {
			file.write(0);
		}
		maxChunk = Math.max(maxChunk, len);

		// The entry holds the id, flags, offset and length; the first chunk sits at moviPos + 12,
		// so its offset is 4.
		byte[] entry = new byte[16];
		System.arraycopy(id.getBytes("US-ASCII"), 0, entry, 0, 4);
		putInt(entry, 4, id.endsWith("dc") ? AVIIF_KEYFRAME : 0);
		// offsets count from the "movi" tag
		putInt(entry, 8, (int) (pos - (moviPos + 8)));
		putInt(entry, 12, len);
		index.write(entry);
	}

	/**
	 * RIFF header and hdrl list; sizes that depend on the data are whatever is known so far.
	 */
	private void writeHeaders() throws IOException {
		int nStreams = audio == null ? 1 : 2;
		// Each strl is its tag plus strh (8 + 56) and strf (8 + 40 bitmap or 16 wave format): 116
		// and 92 bytes, giving an hdrl of 184 or 284.
		int strlVideo = 4 + 8 + 56 + 8 + 40;
		int strlAudio = 4 + 8 + 56 + 8 + 16;
		int hdrl = 4 + 8 + 56 + 8 + strlVideo + (audio == null ? 0 : 8 + strlAudio);

		writeFourcc("RIFF");
		writeInt(0);
		writeFourcc("AVI ");

		writeFourcc("LIST");
		writeInt(hdrl);
		writeFourcc("hdrl");

		writeFourcc("avih");
		writeInt(56);
		// Microseconds per frame: fps 25 gives 40000, and fps 0 throws ArithmeticException.
		writeInt(1000000 / fps);
		writeInt(maxChunk * fps + (audio == null ? 0 : audio.sampleRate * audio.blockAlign()));
		writeInt(0);
		writeInt(AVIF_HASINDEX);
		writeInt(nFrames);
		writeInt(0);
		writeInt(nStreams);
		writeInt(maxChunk);
		writeInt(width);
		writeInt(height);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);

		writeFourcc("LIST");
		writeInt(strlVideo);
		writeFourcc("strl");
		writeFourcc("strh");
		writeInt(56);
		writeFourcc("vids");
		writeFourcc(fourcc);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		// Scale 1 and rate fps make the stream play fps frames per second.
		writeInt(1);
		writeInt(fps);
		writeInt(0);
		writeInt(nFrames);
		writeInt(maxChunk);
		writeInt(-1);
		writeInt(0);
		writeShort(0);
		writeShort(0);
		writeShort(width);
		writeShort(height);
		writeFourcc("strf");
		writeInt(40);
		writeInt(40);
		writeInt(width);
		writeInt(height);
		writeShort(1);
		writeShort(24);
		writeFourcc(fourcc);
		// Image size assumes 24 bits per pixel.
		writeInt(width * height * 3);
		writeInt(0);
		writeInt(0);
		writeInt(0);
		writeInt(0);

		if (audio != null) {
			int blockAlign = audio.blockAlign();
			writeFourcc("LIST");
			writeInt(strlAudio);
			writeFourcc("strl");
			writeFourcc("strh");
			writeInt(56);
			writeFourcc("auds");
			writeInt(0);
			writeInt(0);
			writeInt(0);
			writeInt(0);
			// Audio scale is blockAlign and rate is bytes per second, so the length is counted in
			// blocks.
			writeInt(blockAlign);
			writeInt(audio.sampleRate * blockAlign);
			writeInt(0);
			writeInt((int) (nAudioBytes / blockAlign));
			writeInt(audio.sampleRate * blockAlign);
			writeInt(-1);
			writeInt(blockAlign);
			writeShort(0);
			writeShort(0);
			writeShort(0);
			writeShort(0);
			writeFourcc("strf");
			writeInt(16);
			// Format tag 1 is PCM.
			writeShort(1);
			writeShort(audio.channels);
			writeInt(audio.sampleRate);
			writeInt(audio.sampleRate * blockAlign);
			writeShort(blockAlign);
			writeShort(audio.bitsPerSample);
		}
	}

	private void writeFourcc(String s) throws IOException {
		file.write(s.getBytes("US-ASCII"), 0, 4);
	}

	/**
	 * Little-endian, as RIFF requires.
	 */
	private void writeInt(int v) throws IOException {
		file.write(v & 0xff);
		file.write((v >> 8) & 0xff);
		file.write((v >> 16) & 0xff);
		file.write((v >> 24) & 0xff);
	}

	private void writeShort(int v) throws IOException {
		file.write(v & 0xff);
		file.write((v >> 8) & 0xff);
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >> 8);
		b[off + 2] = (byte) (v >> 16);
		b[off + 3] = (byte) (v >> 24);
	}
}
