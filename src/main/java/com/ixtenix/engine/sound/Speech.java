/*
 * Holds PCM samples in memory and lets them grow within the array's existing capacity.
 */
package com.ixtenix.engine.sound;

import java.util.Arrays;

public class Speech extends Sound {

	public Speech() {

	}

	public Speech(short[] speech) {
		this(speech, speech.length);
	}

	/**
	 * Copies the array unless nsamples is 0, and zeroes any slots past nsamples so only the
	 * counted samples are heard.
	 */
	public Speech(short[] speech, int nsamples) {
		this.nSamples = nsamples;
		if(speech==null) return;
		if(nsamples == 0) {
			this.speech = speech;
		} else {
			this.speech = speech.clone();
		}
		if(nsamples < this.speech.length) {
			Arrays.fill(this.speech, nsamples, this.speech.length, (short) 0);
		}
	}

	/**
	 * Appends only when the extension fits in the spare capacity; otherwise the call does nothing.
	 */
	public void extendSound(short[] extension) {
	    if (nSamples + extension.length > speech.length) {
	        return;
	    }
	    
		System.arraycopy(extension, 0, speech, nSamples, extension.length);
		nSamples += extension.length;
	}
	
}
