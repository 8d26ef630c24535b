/*
 * Captures microphone audio in the background and hands it to consumers as timestamped chunks. An
 * internal thread waits until the engine has created its shared AudioRecord, then loops reading
 * chunks of sRate / 10 shorts. It queues each chunk only while the recording count is positive.
 * startRecording and stopRecording adjust that count under a fair lock. Consumers take chunks
 * through read (blocking) or readRemaining (non-blocking). quit stops the loop and pushes an empty
 * sentinel chunk so that a blocked read returns. A failed start of recording leads to
 * emergencyExit, which shows a dialog and ends the process.
 */
package com.ixtenix.engine.sound;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.support.v4.app.ActivityCompat;

import com.ixtenix.engine.Engine;
import com.ixtenix.talkingfriends.R;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * JEngine -> ARConusmer communication:
 * JEngine can call: startRecording() and stopRecording().
 */
public class ARConsumer {
    private static final String TAG = ARConsumer.class.getName();

    /**
     * Pairs one chunk of samples with the wall-clock milliseconds at which it was queued.
     */
    public static class ARData {
        public short[] snd;
        public long tm;

        public ARData(short[] snd, long tm) {
            this.snd = snd;
            this.tm = tm;
        }
    }

    public boolean shouldQuit;

    /**
     * Unbounded queue: ARThread is the only producer, and read, readRemaining and clear consume
     * from it.
     */
    private LinkedBlockingQueue<ARData> q;
    private Listener listener;
    private ARThread arThread;

    /**
     * The thread is started first and blocks on recordCond until the engine's AudioRecord exists,
     * so it cannot read before initAudioRecord has waited for and started the recorder.
     */
    public ARConsumer(Listener l) {
        listener = l;
        q = new LinkedBlockingQueue<ARData>();
        arThread = new ARThread();
        arThread.start();

        initAudioRecord();
    }

    /**
     * Initializes AudioRecord. Blocks if necessary.
     */
    private void initAudioRecord() {
        // Waits on the engine's startedCond while holding arLock until ar is set; interrupts are
        // swallowed, so the wait continues until ar appears.
        com.ixtenix.engine.Engine.getEngine().arLock.lock();

        try {
            while (com.ixtenix.engine.Engine.getEngine().ar == null) {
                try {
                    com.ixtenix.engine.Engine.getEngine().startedCond.await();
                } catch (InterruptedException ex) {
                }
            }
        } finally {
            com.ixtenix.engine.Engine.getEngine().arLock.unlock();
        }

        try {
            // A recorder that refuses to start is treated as unrecoverable and handed to
            // emergencyExit.
            com.ixtenix.engine.Engine.getEngine().ar.startRecording();
        } catch (IllegalStateException e) {
            emergencyExit();
        }
    }

    /**
     * Stops only a recorder that is currently recording, so a second call does nothing.
     */
    public void releaseAudioRecord() {
        if (com.ixtenix.engine.Engine.getEngine().ar != null
                && com.ixtenix.engine.Engine.getEngine().ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            com.ixtenix.engine.Engine.getEngine().ar.stop();
        }
    }

    /**
     * Called by JEngine.
     */

    public Lock recordLock = new ReentrantLock(true);
    private Condition recordCond = recordLock.newCondition();
    private Condition releaseCond = recordLock.newCondition();
    /**
     * Integer.MIN_VALUE means startRecording has never been called; until then stopRecording is
     * ignored.
     */
    private int nRecording = Integer.MIN_VALUE;

    // this should be equal to engine's readBufferLength
    private final int readBufferSize = TalkingFriendsApplication.sRate / 10;

    void stopRecording() {
        recordLock.lock();
        try {
            if (nRecording == Integer.MIN_VALUE) {
                return;
            }

            // The post-decrement compares the old value. One start gives 1, and a stop takes it to
            // 0 and signals. Another stop takes 0 to -1 and still signals. A third stop sees -1,
            // returns and leaves -2.
            if (nRecording-- < 0) {
                return;
            }

            releaseCond.signal();
        } finally {
            recordLock.unlock();
        }
    }

    /**
     * Only the call that brings the count to 1 or below resets the capture state; nested starts,
     * such as 1 going to 2, only count.
     */
    void startRecording() {
        recordLock.lock();
        try {
            if (nRecording == Integer.MIN_VALUE) {
                nRecording = 0;
            }

            nRecording++;
            if (nRecording > 1) {
                return;
            }

            // While the listener is enabled, stale data is discarded: the listener's buffer and
            // the queue are cleared, and ARThread re-arms its initial chunk dropping.
            if (listener.disableListener == 0) {
                listener.clearSPBuffer();
                arThread.reset();
            }

            // Wakes ARThread if it is still waiting for the AudioRecord in run.
            recordCond.signal();

        } finally {
            recordLock.unlock();
        }
    }

    /**
     * Number of chunks queued and not yet consumed.
     */
    int nRemaining() {
        return q.size();
    }

    /**
     * Non-blocking; returns null when the queue is empty.
     */
    short[] readRemaining() {
        ARData d = q.poll();
        if (d == null) {
            return null;
        }
        return d.snd;
    }

    void clear() {
        q.clear();
    }

    /**
     * Called by EngineSoundPlayer.
     */

    short[] read() {
        // Blocks in take until a chunk arrives; returns null if interrupted, and an empty array
        // once quit has queued its sentinel.
        short[] ret = null;
        try {
            ret = q.take().snd;
        } catch (InterruptedException ex) {
            // nothing much to do here
        }
        return ret;
    }

    /**
     * Called by JEngine.
     */

    public void quit() {
        arThread.quit();
        shouldQuit = true;
        try {
            // A zero-length chunk with time 0 acts as the sentinel that wakes a consumer blocked
            // in read.
            q.put(new ARData(new short[0], 0));
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Does nothing unless RECORD_AUDIO is granted. Otherwise it shows a non-cancelable dialog on
     * the UI thread and exits the process.
     */
    public static void emergencyExit() {
        if (ActivityCompat.checkSelfPermission(TalkingFriendsApplication.getMainActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        final Lock lock = new ReentrantLock();
        final Condition cond = lock.newCondition();

        final AlertDialog.Builder builder = new AlertDialog.Builder(TalkingFriendsApplication.getMainActivity());
        builder.setTitle(TalkingFriendsApplication.getMainActivity().getResources().getString(R.string.audio_reboot_title));
        builder.setMessage(TalkingFriendsApplication.getMainActivity().getResources().getString(R.string.audio_reboot));
        builder.setCancelable(false);
        builder.setPositiveButton(TalkingFriendsApplication.getMainActivity().getResources().getString(R.string.audio_reboot_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                lock.lock();
                try {
                    cond.signal();
                } finally {
                    lock.unlock();
                }
            }
        });

        lock.lock();
        try {
            TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog a = builder.create();
                    a.show();
                }
            });

            new Thread() {
                @Override
                public void run() {
                    lock.lock();
                    try {
                        // The result of await is ignored, so the process exits with status 1 both
                        // when the button signals and when the 5 second timeout passes.
                        cond.await(5, TimeUnit.SECONDS);
                        System.exit(1);
                    } catch (InterruptedException e) {
                        // ignore
                    } finally {
                        lock.unlock();
                    }
                }
            }.start();

        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal.
     */

    private class ARThread extends Thread {
        private boolean shouldQuit;
        /**
         * Starts at the recorder's buffer size and sets how many chunks are dropped after the
         * thread begins reading.
         */
        private int initialReadBufferSize = TalkingFriendsApplication.arBufferSize;
        private int nZeroes;

        public ARThread() {
            super("ARConsumer");
        }

        /**
         * Re-arms dropping at one eighth of the buffer size if the previous amount was already
         * consumed, then empties the outer queue.
         */
        synchronized void reset() {
            if (initialReadBufferSize == 0){
                initialReadBufferSize = TalkingFriendsApplication.arBufferSize / 8;
            }

            clear();
        }

        public void run() {
            int dropPackets = 0;
            Lock arLock = com.ixtenix.engine.Engine.getEngine().arLock;

            // Waits under recordLock until the engine's recorder exists; startRecording's signal
            // on recordCond wakes this wait.
            recordLock.lock();
            AudioRecord ar;
            try {
                // wait until the engine has created the AudioRecord
                while ((ar = com.ixtenix.engine.Engine.getEngine().ar) == null) {
                    try {
                        recordCond.await();
                    } catch (InterruptedException ex) {
                    }
                }
            } finally {
                recordLock.unlock();
            }

            while (!shouldQuit) {
                // returned array
                short d[] = new short[readBufferSize];
                int nRead;

                arLock.lock();
                try {
                    synchronized (this) {
                        // try to empty the initial buffer (avoid delay)
                        if ((initialReadBufferSize / readBufferSize) > dropPackets) {
                            dropPackets = initialReadBufferSize / readBufferSize;
                        }
                        // limit the max to 10
                        if (dropPackets > 10) {
                            dropPackets = 10;
                        }

                        // initial buffer was flushed/dropped
                        initialReadBufferSize = 0;
                    }

                    // The read holds the engine's arLock, so it never runs while another holder of
                    // that lock is using the recorder.
                    nRead = ar.read(d, 0, d.length);
                } finally {
                    arLock.unlock();
                }

                // Reads of zero or less are counted up to 10. On every fifth such read the
                // recorder is stopped and restarted through initAudioRecord, and each one sleeps
                // 100 ms. After 10 in a row, a negative read ends the thread.
                if (nRead <= 0 && nZeroes < 10) {
                    nZeroes++;

                    if ((nZeroes % 5) == 0) {
                        try {
                            // A recorder that cannot be stopped ends the capture loop.
                            ar.stop();
                        } catch (IllegalStateException e) {
                            break;
                        }

                        initAudioRecord();
                    }

                    try {
                        sleep(100);
                    } catch (InterruptedException ex) {
                    }
                } else if (nRead < 0) {
                    break;
                } else {
                    if (nRead > 0) {
                        nZeroes = 0;
                    }
                    // Chunks are queued only while recording. The first dropPackets reads after a
                    // reset are discarded, because dropPackets decrements on each of them.
                    if (nRecording > 0) {
                        if (dropPackets-- <= 0) {
                            try {
                                q.put(new ARData(d, System.currentTimeMillis()));
                            } catch (InterruptedException ex) {
                            }
                        }
                    }
                }
            }
        }

        /**
         * Takes effect at the next loop check, after any read in progress returns.
         */
        private void quit() {
            shouldQuit = true;
        }
    }
}
