package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.ImageView;

import com.ixtenix.engine.Engine;
import com.ixtenix.engine.Recorder;
import com.ixtenix.engine.animation.BitmapProxy;
import com.ixtenix.engine.animation.Effect;
import com.ixtenix.engine.sound.Sound;
import com.ixtenix.engine.soundProcessing.SoundProcessingSettings;
import com.ixtenix.funnetworks.push.PushHandler;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.talkingfriends.settings.BaseSettings;
import com.ixtenix.video.avi.AviData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * The application: one instance per process, reachable statically. Holds the app-wide values the
 * engine, recorder and views read (sampling rate, video size, asset and video locations), the main
 * activity, the settings and the debug flag. A game's application class extends it and sets its own
 * values (app name, sample image, splash, rates) in onCreate before calling super.onCreate().
 */
public class TalkingFriendsApplication extends Application {
    private static final String TAG = TalkingFriendsApplication.class.getName();

    /**
     * Set in onCreate; null before that, so the static helpers fall back to the main activity.
     */
    private static TalkingFriendsApplication instance;

    private static MainProxy mainActivity;

    private static BaseSettings settings;

    private static boolean inDebugMode;

    private static boolean superStarMode;

    /**
     * Kept until init() passes the value for this start.
     */
    private static int effectiveSamplingRate = 44100;

    private static SoundProcessingSettings soundProcessingSettings;

    private static TopExceptionHandler topExceptionHandler;

    /**
     * 0 means no timer is running.
     */
    private static long usageTimerStart;

    /** Sampling rate of the game's sounds and of the microphone. */
    public static int sRate = 16000;

    /** Buffer size (bytes) of the microphone AudioRecord. */
    public static int arBufferSize = 16000;

    /** Sound files are stored at this multiple of sRate. */
    public static int pcmDivisor = 1;

    public static boolean dontUseWav = false;

    /** Whether the animation assets ship inside the APK (else they are read from the sd card assets dir). */
    public static boolean internalAssets = true;

    /** Video frame size given to the encoder ("WxH") and its aspect. */
    public static String aviGeom = "320x480";
    /**
     * The reduced aspect of aviGeom (320x480 is 2:3); change both together.
     */
    public static int aviGeomX = 2;
    public static int aviGeomY = 3;

    public static String udidPrefix = "";
    public static String udidHashPrefix = "";

    /** When the process started (ms). */
    public static long startupTime = System.currentTimeMillis();

    /** App name used for files and titles; the label of the app when not set. */
    protected static String appName;

    /** Asset under animations/ whose presence tells that the animation assets are available. */
    protected static String sampleImage = "";

    /** Asset path of the splash image. */
    protected static String pathToSplashScreen = "";

    private AviData aviData;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startupTime = System.currentTimeMillis();
        // A subclass may have set appName before calling super.onCreate(); the label is only the
        // fallback.
        if (appName == null) {
            appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
        }
        // Created before it is installed: its constructor records the current default handler, and
        // installing it first would make it chain to itself.
        if (isDebuggable(this)) {
            topExceptionHandler = new TopExceptionHandler(this);
            Thread.setDefaultUncaughtExceptionHandler(topExceptionHandler);
        }
    }

    private static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static TalkingFriendsApplication getInstance() {
        return instance;
    }

    public static MainProxy getMainActivity() {
        return mainActivity;
    }

    public static void setMainActivity(MainProxy mainActivity) {
        TalkingFriendsApplication.mainActivity = mainActivity;
    }

    /** Takes the values MainProxy made for this start (Main.initNewSettings). */
    public static void init(TalkingFriendsApplicationSettings applicationSettings) {
        // Each call replaces all three values.
        settings = applicationSettings.getSettings();
        inDebugMode = applicationSettings.isInDebugMode();
        effectiveSamplingRate = applicationSettings.getEffectiveSamplingRate();
    }

    public static BaseSettings getSettings() {
        return settings;
    }

    public static boolean isInDebugMode() {
        return inDebugMode;
    }

    public static void setInDebugMode(boolean debugMode) {
        inDebugMode = debugMode;
    }

    /** @return whether a tester put a file named "debug" in the app's external files dir */
    public static boolean checkForDebugMode() {
        // The main activity stands in when the application instance is not set yet; without
        // external storage there is no debug mode.
        Context context = instance != null ? instance : mainActivity;
        if (context == null || context.getExternalFilesDir(null) == null) {
            return false;
        }
        return new File(context.getExternalFilesDir(null), "debug").exists();
    }

    public static int getsRate() {
        return sRate;
    }

    public static int getEffectiveSamplingRate() {
        return effectiveSamplingRate;
    }

    public static boolean isSuperStarMode() {
        return superStarMode;
    }

    public static void setSuperStarMode(boolean superStarMode) {
        TalkingFriendsApplication.superStarMode = superStarMode;
    }

    public static void setSoundProcessingSettings(SoundProcessingSettings settings) {
        soundProcessingSettings = settings;
    }

    public static TopExceptionHandler getTopExceptionHandler() {
        return topExceptionHandler;
    }

    public void setAviData(AviData aviData) {
        this.aviData = aviData;
    }

    // ---- app identity

    public static String getAppName() {
        // Filled on first use when onCreate has not run yet; stays null while neither context is
        // available.
        if (appName == null && instance != null) {
            appName = instance.getApplicationInfo().loadLabel(instance.getPackageManager()).toString();
        }
        return appName;
    }

    /** @return "AppName/version (Android release; model)" plus the store's own part */
    public static String getUserAgent() {
        Context context = instance != null ? instance : mainActivity;
        // The version and the store part are empty when there is no context or no settings.
        String version = context != null ? Util.getVersionName(context) : "";
        String market = settings != null ? settings.getMarketSpecificUserAgentString() : "";
        // The name part has non-alphanumerics stripped, e.g. "Talking Ginger" becomes
        // "TalkingGinger".
        return getFileName() + "/" + version + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
                + (market.length() > 0 ? " " + market : "");
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isSubscribedToPushNotifications(Context context) {
        return PushHandler.isUserOptedInPushNotifications(context);
    }

    public static String getSampleImage() {
        return sampleImage;
    }

    public static String getPathToSplashScreen() {
        return pathToSplashScreen;
    }

    // ---- views of the main activity

    /** @return the full-screen background image of the main activity (id background) */
    public static ImageView getBackgroundView() {
        // Needs the main activity set; before that this throws NullPointerException.
        return (ImageView) mainActivity.findViewById(R.id.background);
    }

    /** @return the surface the engine draws the animations on (id surface in the main activity) */
    public static SurfaceView getSurface() {
        return (SurfaceView) mainActivity.findViewById(R.id.surface);
    }

    // ---- files

    private static Context getContext() {
        // Null until onCreate or setMainActivity, and every file helper below then throws
        // NullPointerException.
        return instance != null ? instance : mainActivity;
    }

    public static AssetManager getAppAssets() {
        return getContext().getAssets();
    }

    /** @return the app's data dir, ending with "/" */
    public static String getPathToApplicationDir() {
        return getContext().getApplicationInfo().dataDir + "/";
    }

    public static File getSdCardAssetsDir() {
        return getSdCardAssetsDir(getContext());
    }

    /** @return where downloaded assets are kept (external files dir, "assets") */
    public static File getSdCardAssetsDir(Context context) {
        return new File(Util.getExternalFilesDir(context), "assets");
    }

    private static String getFileName() {
        String name = getAppName();
        // "video" stands in when no app name is known.
        return name == null ? "video" : name.replaceAll("[^A-Za-z0-9]", "");
    }

    private static File getSdCardDir() {
        return new File(Util.getExternalFilesDir(getContext()), "recordings");
    }

    /** @return the n-th recording's video file, e.g. "TalkingGinger(3).mp4" */
    public static File getSdCardVideoFile(int n) {
        return new File(getSdCardDir(), getFileName() + "(" + n + ").mp4");
    }

    private static int getCurrentVideoNumber() {
        SharedPreferences prefs = getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // Number of the current recording, 0 when none was stored.
        return prefs.getInt("mp4seq", 0);
    }

    /** @return the current recording's video file (.3gp for MMS, else .mp4) */
    public static File getSdCardVideoFile(boolean is3gp) {
        File mp4 = getSdCardVideoFile(getCurrentVideoNumber());
        // Both formats share the recording number, so the .3gp and .mp4 of one recording differ
        // only in extension.
        return is3gp ? new File(mp4.getPath().replace(".mp4", ".3gp")) : mp4;
    }

    /** @return the current recording's sound-only file */
    public static File getSdCardRingtoneFile() {
        // Same number as the current video, with .mp3.
        return new File(getSdCardVideoFile(false).getPath().replace(".mp4", ".mp3"));
    }

    public static File getSdCardJpgFile() {
        return new File(getSdCardDir(), getFileName() + ".jpg");
    }

    public static File getCacheVideoFile() {
        return getCacheVideoFile(false);
    }

    public static File getCacheVideoFile(boolean is3gp) {
        return new File(getContext().getCacheDir(), "video" + (is3gp ? ".3gp" : ".mp4"));
    }

    /**
     * Moves a value kept in the old preferences ("prefs") into the data file of the same name, once; the
     * preference is removed after the move.
     */
    public static void prefToData(Context context, String key) {
        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // An absent key was already moved or never set, so repeated calls do nothing.
        if (!prefs.contains(key)) {
            return;
        }
        try {
            Util.storeData(context, key, prefs.getString(key, ""));
            // Removed only after storing succeeded; on failure the preference stays and the next
            // call tries again.
            prefs.edit().remove(key).apply();
            Logger.debug(TAG, "Moved %s from preferences to data", key);
        } catch (IOException | ClassCastException e) {
            Logger.warning(TAG, "Cannot move " + key + " to data", e);
        }
    }

    // ---- last recording (the recorder's data, for the video encoder)

    private static Recorder getRecorder() {
        return Engine.getEngine().getRecorder();
    }

    public static BitmapProxy[] getFrames() {
        return getRecorder().getFrames();
    }

    public static List<Sound>[] getSounds() {
        return getRecorder().getSounds();
    }

    public static List<Sound>[] getStopSounds() {
        return getRecorder().getStopSounds();
    }

    public static List<Sound>[] getFadeOuts() {
        return getRecorder().getFadeOuts();
    }

    public static Effect[] getEffects() {
        return getRecorder().getEffects();
    }

    public static List<BitmapProxy>[] getAuxAnimations() {
        return getRecorder().getAuxAnimations();
    }

    // ---- usage timer (time spent in the settings screen, summed in app preferences "usageTimeMs")

    public static void startUsageTimer() {
        usageTimerStart = System.currentTimeMillis();
    }

    public static void stopUsageTimer() {
        if (usageTimerStart == 0) {
            return;
        }
        long spent = System.currentTimeMillis() - usageTimerStart;
        // Cleared before saving, so a second stop without a start adds nothing.
        usageTimerStart = 0;
        SharedPreferences prefs = Util.getAppSharedPreferences(getContext());
        // Adds to the total kept across runs.
        prefs.edit().putLong("usageTimeMs", prefs.getLong("usageTimeMs", 0) + spent).apply();
    }

    /**
     * Debuggable builds: writes the stack trace of a crash to a file, and shows it on the next start.
     */
    public static class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
        private static final String FILE_NAME = "stack.trace";

        private final Thread.UncaughtExceptionHandler previousHandler;
        private final File traceFile;

        TopExceptionHandler(Context context) {
            // Captured now; the handler installed afterwards passes crashes on to this one.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            traceFile = new File(context.getFilesDir(), FILE_NAME);
        }

        @Override
        public void uncaughtException(Thread thread, Throwable e) {
            try {
                // Overwrites the file, so only the last crash is kept.
                PrintWriter writer = new PrintWriter(new FileWriter(traceFile));
                try {
                    writer.println(thread.getName());
                    e.printStackTrace(writer);
                } finally {
                    writer.close();
                }
            } catch (IOException ioe) {
                Log.e(TAG, "Cannot write stack trace", ioe);
            }
            // The earlier handler still gets the crash after the trace is written.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, e);
            }
        }

        /** Shows the trace of the last crash, if there was one, and forgets it. */
        public void checkAndShowStackTrace(Activity activity) {
            if (!traceFile.exists()) {
                return;
            }
            StringBuilder trace = new StringBuilder();
            try {
                BufferedReader reader = new BufferedReader(new FileReader(traceFile));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        trace.append(line).append('\n');
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                // A read error is shown in place of the rest of the trace.
                trace.append(e);
            }
            // Removed whether or not the read succeeded.
            traceFile.delete();
            new AlertDialog.Builder(activity).setTitle("Crash on last run").setMessage(trace)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
