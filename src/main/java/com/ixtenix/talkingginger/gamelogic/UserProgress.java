/*
 * Tracks the total time spent showering, drying and brushing teeth, plus a toilet-paper flag, and
 * persists them in the "userProgress" SharedPreferences. Each activity stores a start timestamp,
 * and stop adds the elapsed time to the total and saves. Progress is (total + running interval) ×
 * 100 / minimum, truncated to int and multiplied in debug mode, and 100 or more counts as enough.
 * isProgressDone requires all four goals. The context must be a Main, because progress casts it to
 * read the debug mode.
 */
package com.ixtenix.talkingginger.gamelogic;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.talkingginger.Main;

import org.springframework.util.Assert;

public class UserProgress {

    private static final String PREFS = "userProgress";

    private static final String PREF_TOTAL_DRYING_TIME_MS = "totalDryingTimeMs";
    private static final String PREF_TOTAL_SHOWERING_TIME_MS = "totalShoweringTimeMs";
    /**
     * This stored key does not follow the naming of the other keys. Changing it would orphan saved
     * totals.
     */
    private static final String PREF_TOTAL_TEETHBRUSHING_TIME_MS = "totalTeethBrushing";
    private static final String PREF_TOILET_PAPER_DONE = "toiletPaperDone";

    /**
     * Minimum times at which progress reaches 100.
     */
    private static final long MIN_SHOWERING_TIME_MS = 5000;

    private static final long MIN_DRYING_TIME_MS = 5000;

    private static final long MIN_TEETH_BRUSHING_TIME_MS = 8000;

    private final Context context;

    /**
     * -1 means not running. Start overwrites it without a check, so a second start restarts the
     * interval and drops the time since the first start.
     */
    private long startShoweringTimeMs = -1;
    private long totalShoweringTimeMs;

    private long startDryingTimeMs = -1;
    private long totalDryingTimeMs;

    private long startTeethBrushing = -1;
    private long totalTeethBrushing;

    private boolean toiletPaperDone = false;

    public UserProgress(final Context context) {
        this.context = context;

        loadState();
    }

    public void startShowering() {
        startShoweringTimeMs = System.currentTimeMillis();
    }

    public void stopShowering() {
        // Assert.state throws IllegalStateException when stop is called without a start.
        Assert.state(startShoweringTimeMs != -1, "Stopped showering without starting it");

        final long duration = System.currentTimeMillis() - startShoweringTimeMs;
        startShoweringTimeMs = -1;
        totalShoweringTimeMs += duration;

        // Only stop saves. A running interval is never persisted, so it is lost if the process
        // ends.
        saveState();
    }

    public int getShoweringProgress() {
        final long currentDuration = (startShoweringTimeMs == -1) ? 0 : System.currentTimeMillis() - startShoweringTimeMs;
        // For example, a 3000 ms total plus 1000 ms running gives 4000 × 100 / 5000 = 80, or 240
        // in debug mode.
        final double progress = (totalShoweringTimeMs + currentDuration) * 100.0 / MIN_SHOWERING_TIME_MS;
        int intProgress = (int)progress;

        // The cast throws ClassCastException if the context is not a Main.
        if(((Main)context).isInDebugMode()) {
        	intProgress *= 3;
        }

        return intProgress;        
    }

    public boolean isEnoughShowering() {
        // Exactly the minimum time gives 100, which counts as enough.
        return getShoweringProgress() >= 100;
    }

    public void startDrying() {
        startDryingTimeMs = System.currentTimeMillis();
    }

    public void stopDrying() {
        Assert.state(startDryingTimeMs != -1, "Stopped drying without starting it");

        final long duration = System.currentTimeMillis() - startDryingTimeMs;
        startDryingTimeMs = -1;
        totalDryingTimeMs += duration;

        saveState();
    }

    public int getDryingProgress() {
        final long currentDuration = (startDryingTimeMs == -1) ? 0 : System.currentTimeMillis() - startDryingTimeMs;
        final double progress = (totalDryingTimeMs + currentDuration) * 100.0 / MIN_DRYING_TIME_MS;
        int intProgress = (int)progress;

        if(((Main)context).isInDebugMode()) {
        	intProgress *=3;
        }

        return intProgress;
    }

    public boolean isEnoughDrying() {
        return getDryingProgress() >= 100;
    }

    public void startTeethBrushing() {
        startTeethBrushing = System.currentTimeMillis();
    }

    public void stopTeethBrushing() {
        Assert.state(startTeethBrushing != -1, "Stopped teeth brushing without starting it");

        final long duration = System.currentTimeMillis() - startTeethBrushing;
        startTeethBrushing = -1;
        totalTeethBrushing += duration;

        saveState();
    }

    public int getTeethBrushingProgress() {
        final long currentDuration = (startTeethBrushing == -1) ? 0
        		: System.currentTimeMillis() - startTeethBrushing;
        // For example, 6000 + 1000 = 7000 ms gives 87.5, truncated to 87, or 435 in debug mode.
        final double progress = (totalTeethBrushing + currentDuration) * 100.0
        		/ MIN_TEETH_BRUSHING_TIME_MS;
        int intProgress = (int)progress;

        if(((Main)context).isInDebugMode()) {
        	intProgress *=5;
        }

        return intProgress;
    }

    public boolean isEnoughTeethBrushing() {
        return getTeethBrushingProgress() >= 100;
    }

    public boolean isToiletPaperDone() {
        return toiletPaperDone;
    }

    public void setToiletPaperDone(final boolean toiletPaperDone) {
        this.toiletPaperDone = toiletPaperDone;
        saveState();
    }

    public boolean isProgressDone() {
        return isToiletPaperDone() && isEnoughShowering() && isEnoughDrying()
                && isEnoughTeethBrushing();
    }

    /**
     * Clears the totals but not any running start timestamps, so a running interval is still added
     * on the next stop.
     */
    public void resetUserProgress() {
        totalShoweringTimeMs = 0;
        totalDryingTimeMs = 0;
        totalTeethBrushing = 0;
        // setToiletPaperDone already saves, so the state is written twice.
        setToiletPaperDone(false);
        saveState();
    }

    private void loadState() {
        // Mode 0 is Context.MODE_PRIVATE. Missing keys default to zero totals and false.
        final SharedPreferences sp = context.getSharedPreferences(PREFS, 0);

        totalShoweringTimeMs = sp.getLong(PREF_TOTAL_SHOWERING_TIME_MS, 0);
        totalDryingTimeMs = sp.getLong(PREF_TOTAL_DRYING_TIME_MS, 0);
        totalTeethBrushing = sp.getLong(PREF_TOTAL_TEETHBRUSHING_TIME_MS, 0);
        toiletPaperDone = sp.getBoolean(PREF_TOILET_PAPER_DONE, false);
    }

    private void saveState() {
        final SharedPreferences.Editor edit = context.getSharedPreferences(PREFS, 0).edit();
        edit.putLong(PREF_TOTAL_SHOWERING_TIME_MS, totalShoweringTimeMs);
        edit.putLong(PREF_TOTAL_DRYING_TIME_MS, totalDryingTimeMs);
        edit.putLong(PREF_TOTAL_TEETHBRUSHING_TIME_MS, totalTeethBrushing);
        edit.putBoolean(PREF_TOILET_PAPER_DONE, toiletPaperDone);
        // apply commits in memory at once and writes to disk asynchronously.
        edit.apply();
    }

    @Override
    public String toString() {
        return "UserProgress [startShoweringTimeMs=" + startShoweringTimeMs
                + ", totalShoweringTimeMs=" + totalShoweringTimeMs + ", startDryingTimeMs="
                + startDryingTimeMs + ", totalDryingTimeMs=" + totalDryingTimeMs
                + ", startTeethBrushing=" + startTeethBrushing + ", totalTeethBrushing="
                + totalTeethBrushing + ", toiletPaperDone=" + toiletPaperDone + "]";
    }

}
