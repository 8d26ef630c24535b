/*
 * Records three seconds of microphone audio while a roll-call sound plays, then checks which of up
 * to three toys answered. The caller's thread records; a worker thread runs a native FFT over
 * 441-sample steps and analyses the result. The FFT gives four floats per window. A toy counts as
 * present when two of those columns stay above thresholds for ten windows near the time its ping
 * is expected. enter and exit allow only one run at a time. The worker waits on a latch that the
 * sound's position callback releases, so the delay between recording and playback is known before
 * analysis starts.
 */
package com.ixtenix.superstars;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.view.Gravity;
import android.widget.Toast;

import com.ixtenix.engine.sound.SuperstarSound;
import com.ixtenix.fftw3.FloatArray;
import com.ixtenix.fftw3.JFFTW;
import com.ixtenix.fftw3.ShortArray;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class SuperstarDetector {
	
	private static final int SAMPLE_RATE = 44100;
	private static final int FFTSIZE = 1024;
	private static final int WINDOW_SIZE = (int)(SAMPLE_RATE*0.020);
	
	//in seconds
	private static final int NSEC = 3;
	private static final int MAX_TOYS = 3;
	
	private static final int ROLL_CALL_ID = 38;
	
	private static long tmPlaySound;
	private static long tmStartRec;

	private static int nCalled = 0;
	
	/**
	 * Returns false while a run is active. exit is called on each early failure and at the end of
	 * the worker thread, which reopens the gate.
	 */
	private static synchronized boolean enter() {
		if(nCalled > 0) {
			return false;
		}
		nCalled++;
		return true; 
	}
	
	private static synchronized void exit() {
		if(nCalled > 0) {
			nCalled--;
		}
	}
	
	private static boolean fftwLoaded = false;
	
	
	public static boolean pingSS() {
		if (!enter()) {
			return false;
		}
		if(!fftwLoaded) {
			try {
				// The library variant depends on VFP support. After a successful load the flag
				// skips loading on later runs.
				System.loadLibrary(Util.hasVFPSupport() ? "fftw3001" : "fftw3001_soft");
				fftwLoaded = true;
			} catch (UnsatisfiedLinkError e) {
				exit();
				return false;
			}
		}
		
		// The buffer is 44100*3*2 = 264600 bytes, enough for the whole three seconds of 16-bit
		// mono samples.
		AudioRecord ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * NSEC * 2);
		if (ar.getState() != AudioRecord.STATE_INITIALIZED) {
			ar.release();
			exit();
			return false;
		}
		
		final CountDownLatch playLatch = new CountDownLatch(1);
		
		SuperstarSound ss = SuperstarsSoundGenerator.getInstance().createSound(ROLL_CALL_ID);
		ss.setPosAction(new Runnable() {
			
			public void run() {
				tmPlaySound = System.currentTimeMillis();
				playLatch.countDown();
				Logger.debug("==010==", "tmPlaySound = " + tmPlaySound);
			}
		});
		
		ar.startRecording();
		
		short[] rawdata = new short[SAMPLE_RATE * NSEC];
		int readData = 0;
		// Each read asks for at most 44100 samples, one second of audio.
		short[] readBuff = new short[rawdata.length/3];
		
		do {
			// The ping starts only on the first pass, right after tmStartRec is taken. tmDelta
			// therefore measures from the start of recording to the sound's position callback.
			if(readData == 0) {
				tmStartRec = System.currentTimeMillis();
				Logger.debug("==010==", "tmStartRec = " + tmStartRec);
				SuperstarsSoundGenerator.getInstance().stopCurrentSound();
				SuperstarsSoundGenerator.getInstance().playPingSound(ss);
			}
			int rc = ar.read(readBuff, 0, readBuff.length);
			
			// If a read returns zero or an error, recording stops early and the rest of rawdata
			// stays zero.
			if(rc <= 0) {
				break;
			}
			
			// Trims the last chunk so the copy never writes past the 132300-sample buffer.
			if(readData + rc > rawdata.length) {
				rc = rawdata.length - readData;
			}
			System.arraycopy(readBuff, 0, rawdata, readData, rc);
			readData+=rc;
		}
		while(readData != rawdata.length);
		
		Logger.debug("==010==", "ar done");
		ar.release();
		
		final short[] data = rawdata;
	
		Thread t;
		// The FFT and analysis run off the caller's thread, so pingSS returns true once recording
		// ends, before the outcome is known.
		synchronized (t = new Thread() {
			public void run() {
				try {
					playLatch.await();
				} catch (InterruptedException e) {
				}
				int tmDelta = (int)(tmPlaySound - tmStartRec); 
				Logger.debug("==010==", "tmDelta = " + tmDelta);
				
				List<float[]> fftdata = new ArrayList<float[]>();
				
				long tm = System.currentTimeMillis();
				//calculate FFT in slidding window
				int nWindows = data.length/441;
				// 132300/441 gives 300 windows of 10 ms each, with four output floats per window.
				FloatArray fftInput = new FloatArray(nWindows*4);
				ShortArray FFTplan = new ShortArray(4);
				
				FFTplan.setitem(0, (short) 23);
				FFTplan.setitem(1, (short) 93);
				FFTplan.setitem(2, (short) 30);
				FFTplan.setitem(3, (short) 86);
			
				ShortArray shortDataArray = new ShortArray(data.length);
				
				for (int i = 0; i < data.length; i++) {
					shortDataArray.setitem(i, data[i]);
				}
				
				// The arguments are the sample count, an FFT size of 1024, a hop of 441 samples,
				// the four-entry plan, and the output that receives four floats per window.
				JFFTW.fft(shortDataArray.cast(), data.length, 1024, 441, FFTplan.cast(), 4, fftInput.cast());
				
				shortDataArray.delete();
				FFTplan.delete();

				
				for (int i = 0; i < nWindows; i++) {
					float[] mag = new float[]{fftInput.getitem(i * 4 + 0), 
							fftInput.getitem(i * 4 + 1), 
							fftInput.getitem(i * 4 + 2), 
							fftInput.getitem(i * 4 + 3)};
					
					fftdata.add(mag);

					if (TalkingFriendsApplication.isInDebugMode()) {
						Logger.debug("==999==",
							String.format("%3d %14.8f %14.8f %14.8f %14.8f", i, fftInput.getitem(i * 4 + 0), fftInput.getitem(i * 4 + 1),
								fftInput.getitem(i * 4 + 2), fftInput.getitem(i * 4 + 3)));
					}
				}
				fftInput.delete();
				Logger.debug("==010==", "tm fft = " + (System.currentTimeMillis() - tm));
				analyse(fftdata, tmDelta);
				
				
				exit();
			}
		}) {
			t.start();
		}
		
		return true;
	}
	
	/**
	 * 20 windows, which is 200 ms.
	 */
	private static final int startOffset = 20;
	
	/**
	 * Returns the first k at or after startIdx where windowLength consecutive windows all have
	 * column type at or above threshold. It returns 0 if the match lies more than limit windows
	 * past startIdx, or if there is no match, so 0 means not found. For example, with startIdx 50
	 * and limit 30, a match at 85 gives 0.
	 */
	private static int findWindow(List<float[]> fftdata, int type, int startIdx, int windowLength, float threshold, int limit) {
		for (int k = startIdx; k < fftdata.size() - windowLength; k++) {
			boolean found = true;
			for (int i = 0; i < windowLength; i++) {
				if (fftdata.get(k + i) == null) {
					found = false;
					break;
				}
				if (fftdata.get(k + i)[type] < threshold) { 
					found = false;
					break;
				}
			}
			if (found) {
				if (k > startIdx + limit) {
					return 0;
				} else {
					return k;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Mean of column idx over windows 60 to 119 (0.6 to 1.2 s), skipping infinite values. It needs
	 * at least 120 entries in fftdata.
	 */
	private static float avg(int idx, List<float[]> fftdata){
		int index1 = 60;
		int index2 = 120;
		int n = 0;
		float sum = 0;
		for (int i = index1; i < index2; i++) {
			if (fftdata.get(i) == null) {
				continue;
			}
			float mag = fftdata.get(i)[idx];
			if (Float.isInfinite(mag)) {
				continue;
			}
			sum += mag;
			n++;
		}
		
		if (n == 0) {
			return 0;
		}
		
		return sum/n;
	}
	
	/**
	 * Uses columns id*2 and id*2+1. Both must hold for ten windows, starting within 30 windows
	 * after pingIdx+20. If their starts differ by 10 or more, the column that started earlier is
	 * searched again from the later start, and the toy counts only if the two starts then fall
	 * within 10 windows.
	 */
	private static boolean present(int id, int pingIdx, float avg, List<float[]> fftdata) {
		boolean res = true;
		int freq1 = id * 2;
		int freq2 = id * 2 + 1;
		int length = pingIdx + startOffset;
		
		int res1 = findWindow(fftdata, freq1, length, 10, -5, 30);
		int res2 = findWindow(fftdata, freq2, length, 10, avg + 30, 30);
		
		if (res1 <= 0 || res2 <= 0) {
			res = false;
		} else if (Math.abs(res1 - res2) < 10) {
		} else {
			if (res1 > res2) {
				res2 = findWindow(fftdata, freq2, res1, 10, avg + 30, 30);
			} else {
				res1 = findWindow(fftdata, freq1, res2, 10, -5, 30);
			}
			if (Math.abs(res1 - res2) < 10) {
			} else { 
				res = false;
			}
		}
		Logger.debug("==010==", "freq idx = " + freq1) ;
		Logger.debug("==010==", "pup1 = " + res1) ;
		Logger.debug("==010==", "pup2 = " + res2) ;
		return res;
	}
	
	private static void analyse(List<float[]> fftdata, int tmDelta) {
		
		StringBuilder sb = new StringBuilder("SS present: [");
		
		float[] avg = new float[]{avg(1, fftdata), avg(3, fftdata)};
		
		// For example, tmDelta 250 ms gives 25 windows plus 10, so ping is 35.
		int ping = (tmDelta / 10) + 10; //first index of FFT expected ping sound
		Logger.debug("==010==", "ping = " + ping);
		
		List<Integer> ssPresent = new ArrayList<Integer>();
		
		for (int i = 0; i < MAX_TOYS; i++) {
			// Toys 0 and 2 share columns 0 and 1 with avg[0], the mean of column 1. Toy 1 uses
			// columns 2 and 3. Each toy's expected ping shifts by 20 windows, so with ping 35 the
			// searches start at 55, 75 and 95.
			int freqId = i % 2;
			boolean pr = present(freqId, i * startOffset + ping, avg[freqId], fftdata);
			if(pr) {
				// The log string lists 1-based toy numbers with no separators, while ssPresent
				// holds 0-based indices.
				sb.append(i + 1);
				ssPresent.add(i);
			}
		}
		
		sb.append("]");
		
		Logger.debug("==010==", "" + sb);
		
		if(TalkingFriendsApplication.isInDebugMode()) {
			TalkingFriendsApplication.getMainActivity().runOnUiThread(new Runnable() {
			
				public void run() {
					Toast t = Toast.makeText(TalkingFriendsApplication.getMainActivity().getApplicationContext(), sb + "", Toast.LENGTH_SHORT);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
			});
		}
		// Called on the worker thread, even when the list is empty.
		TalkingFriendsApplication.getMainActivity().notifySSPresent(ssPresent);
	}
}
