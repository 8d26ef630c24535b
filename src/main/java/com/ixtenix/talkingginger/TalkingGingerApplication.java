package com.ixtenix.talkingginger;

import android.content.pm.ApplicationInfo;

import com.ixtenix.TalkingGinger.mi.R;
import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

/**
 * The game's application: its values for the common framework (name, sample image, splash,
 * sampling rate of its sounds, video size) and its build type.
 */
public class TalkingGingerApplication extends TalkingFriendsApplication {

    @Override
    public void onCreate() {
        appName = getString(R.string.app_name);
        // any frame of the idle animation: its size is the size of every animation frame
        sampleImage = "gingerTalkD/gingerTalkD_0000.jpg";
        pathToSplashScreen = "animations/splash/splash_0000.jpg";
        // the sounds are in assets sounds/16000
        sRate = 16000;
        // videos are made at the design size of the scenes (320x480, 2:3)
        aviGeom = "320x480";
        // These are 320x480 divided by 160, giving 2 and 3. Keep them in step with aviGeom.
        aviGeomX = 2;
        aviGeomY = 3;

        // Debuggable builds are development builds (debug logging and buttons); others release.
        boolean debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        AppConfig.setO7BuildType(debuggable ? "debug" : "release");

        // Comes last, so every value set above is already in place when the framework's onCreate
        // runs.
        super.onCreate();
    }
}
