/*
 * Baseline SpeechAnimation that builds asset paths from two stems, talk and listen, and otherwise
 * returns fixed values. Talk frames resolve to animations/<talk>/<talk>_NNNN.jpg and the listen
 * image to animations/<listen>/<listen>.jpg. Frame and cycle bounds are constant, lifecycle
 * callbacks are empty, and processSpeech returns 0. Subclasses change behaviour through the
 * protected stems and getAuxAnimation.
 */
package com.ixtenix.talkingfriends.animations;

import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.sound.Speech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DefaultSpeechAnimation implements SpeechAnimation {

    // Textual constants
    public static final String NUMBER_FORMAT = "_%04d";
    /**
     * NUMBER_FORMAT zero-pads the frame index to four digits, e.g. 7 becomes _0007.
     */
    public static final String DOT_JPG = ".jpg";
    
    /**
     * Directory and file-name stem for talk frames, also returned by getBase and getBaseDir.
     */
    protected String talk;
    protected String listen;
    
    public DefaultSpeechAnimation() {
    	this.talk = "talk";
    	this.listen = "listen";
    }

    @Override
    public String getAnimation(int i) {
        // Locale.US keeps the digits ASCII whatever the default locale; for i = 12 the path is
        // animations/talk/talk_0012.jpg.
        return String.format(Locale.US, "animations/"+this.talk+"/" + this.talk + NUMBER_FORMAT + DOT_JPG, i);
    } // getAnimation


    @Override
    public List<BitmapProxy> getAnimationBMPs(int i) {
        List<BitmapProxy> bitmaps = new ArrayList<BitmapProxy>();
        // Always a fresh one-element list holding the frame for index i.
        bitmaps.add(new BitmapProxy(getAnimation(i)));

        return bitmaps;
    } // getAnimationBMPs


    @Override
    public BitmapProxy getAuxAnimationBMPs(int i) {
        String auxAnimation = getAuxAnimation(i);
        // Null whenever getAuxAnimation returns null, which this class does for every index.
        if (auxAnimation == null) return null;

        return new BitmapProxy(auxAnimation);
    } // getAuxAnimationBMPs


    @Override
    public String getListenAnimation() {
        // No frame number here: with the default stem the path is animations/listen/listen.jpg.
        return "animations/" + this.listen + "/" + this.listen + ".jpg";
    }

    // TODO Refactor this to AnimationCommon, used when loading images
    @Override
    public String getSpeechAnimationDir() {
        return this.talk;
    }


    // TODO Refactor this to AnimationCommon, used when loading images
    @Override
    public String getListenAnimationDir() {
        return this.listen;
    }


    @Override
    public String getBase() {
        return this.talk;
    }


    @Override
    public String getBaseDir() {
        return this.talk;
    }


    @Override
    public int getBaseIndex() {
        return 0;
    }


    @Override
    public int firstImageIdx() {
        // First and last index are both 0, so DefaultListenAnimation passes the range 0 to 0 to
        // addImages.
        return 0;
    }


    @Override
    public int lastImageIdx() {
        return 0;
    }


    @Override
    public int getCycleBegin() {
        return 0;
    }


    @Override
    public int getCycleEnd() {
        return 1;
    }


    @Override
    public void listeningStarted() {
        // Add your own
    }


    @Override
    public void listeningFinished() {
        // Add your own
    }


    @Override
    public void resetBoredom() {
        // Add your own
    }


    @Override
    public void speechStarted() {
        // Add your own
    }


    @Override
    public void speechFinished() {
        // Add your own
    }


    /**
     * DefaultTalkAnimation adds the returned sample offset to the sound length, so 0 leaves its
     * frame count unchanged.
     */
    @Override
    public int processSpeech(Speech speech) {
        // No transformations, return 0 for sound offset
        return 0;
    }


    // Aux animations

    protected String getAuxAnimation(int i) {
        // Hook for subclasses to name an aux frame path; null means index i has no aux frame.
        return null;
    }
} // DefaultSpeechAnimation
