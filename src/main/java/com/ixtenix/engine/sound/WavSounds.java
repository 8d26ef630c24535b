/*
 * Loads every WAV asset in one folder into a map keyed by file name without ".wav" or ".ram.wav".
 * getSound() returns a fresh instance per call, so callers don't share playback state. Depending
 * on a global flag, each file is either handed to a shared SoundPool or decoded into a
 * little-endian ShortBuffer for WavSound. Names passed as RAM sounds load on the calling thread
 * before the constructor returns, and all others load on a background thread. The map is read and
 * written only inside methods locked on this object.
 */
package com.ixtenix.engine.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WavSounds {
    private static final String WAV_DIR = "sounds/16000";

    private static SoundPool soundPool = new SoundPool(100,
            AudioManager.STREAM_MUSIC, 0);
    static {
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            public void onLoadComplete(SoundPool soundPool, int sampleId,
                    int status) {
                Logger.debug("==090==", "loaded %s", sampleId);
            }
        });
    }

    /**
     * Entries in ramSounds are full asset file names, compared against the folder listing.
     */
    public WavSounds(Set<String> ramSounds) {
        // start all wave loading sequence in new Thread and return immediately
        new Thread() {
            public void run() {
                AssetManager am = TalkingFriendsApplication.getAppAssets();
                try {
                    for (String sound : am.list(WAV_DIR)) {
                        if (ramSounds == null || !ramSounds.contains(sound)) {
                            Logger.debug("==410==", "Async load sound = %s",
                                    sound);
                            loadSound(am, sound);
                        }
                    }
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            };
        }.start();

        if (ramSounds == null)
            return;
        // load specified ram sounds in current thread
        AssetManager am = TalkingFriendsApplication.getAppAssets();
        for (String sound : ramSounds) {
            try {
                Logger.debug("==410==", "Sync load sound = %s", sound);
                loadSound(am, sound);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    Map<String, Speech> sounds = new HashMap<String, Speech>();

    /**
     * On a miss it tries "id.wav" and then "id.ram.wav" on demand. If neither loads, it returns an
     * empty Speech, which play() ignores because it has no samples.
     */
    public synchronized Sound getSound(String id) {

        Speech wavSound;
        wavSound = sounds.get(id);
        Logger.debug("==410==", "getSound = %s", id);
        if (wavSound == null) {
            AssetManager am = TalkingFriendsApplication.getAppAssets();
            try {
                Logger.debug("==410==", "On demand load sound = %s", id);
                try {
                    loadSound(am, id + ".wav");
                } catch (IOException e) {
                }
                if (sounds.get(id) == null)
                    loadSound(am, id + ".ram.wav");

            } catch (IOException e) {
            }
            wavSound = sounds.get(id);
            if (wavSound == null)
                return new Speech();
        }
        return wavSound.newInstance();
    }

    public void loadSound(AssetManager am, String filename) throws IOException {

        if (TalkingFriendsApplication.dontUseWav) {
            loadToSoundPool(am, filename);
        } else {
            loadWavSound(am, filename);
        }
    }

    /**
     * The four characters cut off are ".wav", and a trailing ".ram" is stripped too, so both file
     * forms map to the same key.
     */
    private synchronized void loadToSoundPool(AssetManager am, String filename)
            throws IOException {
        AssetFileDescriptor afd = am.openFd(WAV_DIR + '/' + filename);
        try {
            int loadId = soundPool.load(afd, 1);
            String id = filename.substring(0, filename.length() - 4);
            if (id.endsWith(".ram"))
                id = id.substring(0, id.length() - ".ram".length());
            SoundPoolSound sps = new SoundPoolSound(loadId, soundPool);
            sounds.put(id, sps);
        } finally {
            afd.close();
        }
    }

    private byte[] readData(InputStream is) throws IOException {
        return readData(is, -1);
    }

    /**
     * With len -1 it reads to end of stream in 16 KB chunks. Otherwise each read asks only for the
     * bytes still missing, and the loop stops once totalRead reaches len. For the 44-byte header
     * that is usually a single read.
     */
    private byte[] readData(InputStream is, int len) throws IOException {
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        int bufferSize;
        if (len == -1)
            bufferSize = 16384;
        else
            bufferSize = len;
        try {
            byte[] buffer = new byte[bufferSize];
            int totalRead = 0, a;
            while ((a = is.read(buffer, 0, len == -1 ? buffer.length : len
                    - totalRead)) != -1 && (len == -1 || totalRead < len)) {
                container.write(buffer, 0, a);
                totalRead += a;

            }
            return container.toByteArray();
        } finally {
            container.close();
        }
    }

    /**
     * File names ending ".ram.wav" are decoded into memory at once. Other files keep only the
     * buffer and are decoded when played.
     */
    private synchronized void loadWavSound(AssetManager am, String filename)
            throws IOException {
        boolean ram = false;
        String id = filename.substring(0, filename.length() - 4);
        if (id.endsWith(".ram")) {
            ram = true;
            id = id.substring(0, id.length() - ".ram".length());
        }

        // The first file loaded under a key wins; later files with the same key are skipped.
        if (sounds.get(id) != null) {
            Logger.debug("==410==", "alreadyLoaded = %s", filename);
            return;
        }

        Logger.debug("==410==", "+ loadWavSound = %s", filename);
        InputStream is = am.open(WAV_DIR + '/' + filename);

        WavSound wavSound = null;
        try {
            // skip the 44-byte WAV header
            readData(is, 44);
            // keep every pcmDivisor-th 16-bit sample
            byte[] rawdata = readData(is);
            // Byte index j moves 2×pcmDivisor per output sample. With a divisor of 2, samples 0,
            // 2, 4 and so on are kept and the byte count halves.
            if (TalkingFriendsApplication.pcmDivisor != 1) {
                byte[] newrawdata = new byte[rawdata.length
                        / TalkingFriendsApplication.pcmDivisor];
                for (int i = 0, j = 0; i + 1 < newrawdata.length; i += 2, j += 2
                        * TalkingFriendsApplication.pcmDivisor) {
                    newrawdata[i] = rawdata[j];
                    newrawdata[i + 1] = rawdata[j + 1];

                }
                rawdata = newrawdata;
            }

            ByteBuffer audiobuffer = ByteBuffer.allocateDirect(rawdata.length);
            audiobuffer.put(rawdata);
            ((Buffer) audiobuffer).rewind();
            // WAV PCM data is little-endian, so the byte order is set before the bytes are viewed
            // as shorts.
            ShortBuffer buffer = audiobuffer.order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer();
            wavSound = new WavSound(buffer);
            if (ram)
                wavSound.loadSound();

            sounds.put(id, wavSound);
        } finally {
            Logger.debug("==410==", "- loadWavSound = %s", filename);
            is.close();
        }

    }

}
