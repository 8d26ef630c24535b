package com.ixtenix.funnetworks.agegate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;
import com.ixtenix.funnetworks.analytics.bigquery.BigQueryTracker;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.Calendar;

/**
 * The age gate's stored answer (preferences "com.ixtenix.agegate": state, year of birth, gender) and the
 * rule that decides it: a player passes when at least {@link #MIN_AGE} years old this year.
 */
public class AgeGateInfo {
    private static final String TAG = AgeGateInfo.class.getName();

    public static final String PREFERENCES = "com.ixtenix.agegate";
    public static final String KEY_STATE = "ageGateState";
    public static final String KEY_YEAR_OF_BIRTH = "ageGateYearOfBirth";
    public static final String KEY_GENDER = "ageGateGender";

    /** Grid flag (grid preferences) that switches the age screen on or off. */
    public static final String GRID_KEY_AGE_SCREEN = "ageScreen";

    /** Youngest age that passes the gate. */
    public static final int MIN_AGE = 13;

    private final Context context;

    public AgeGateInfo(Context context) {
        // Holds the application context when there is one, so this object does not keep an
        // Activity alive.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static AgeGateState getAgeGateState(Context context) {
        // A missing or unknown stored value reads as NEVER_USED.
        return AgeGateState.getAgeGateStateByValue(
                getPreferences(context).getInt(KEY_STATE, AgeGateState.AGE_GATE_NEVER_USED.getValue()));
    }

    public static boolean getStoredAgeGatePassed(Context context) {
        return getAgeGateState(context) == AgeGateState.AGE_GATE_PASSED;
    }

    public static boolean getStoredAgeGateForceShow(Context context) {
        return getAgeGateState(context) == AgeGateState.AGE_GATE_FORCE_SHOW;
    }

    /** @return PASSED when a player born in that year is old enough this year, else FAILED */
    public static AgeGateState decideAgeGateState(int yearOfBirth) {
        // Counts calendar years only: a player born 13 years before the current year passes even
        // before the birthday.
        int age = Calendar.getInstance().get(Calendar.YEAR) - yearOfBirth;
        // A year of 0 or below always fails, so the -1 default can never pass.
        return yearOfBirth > 0 && age >= MIN_AGE ? AgeGateState.AGE_GATE_PASSED : AgeGateState.AGE_GATE_FAILED;
    }

    /**
     * Stores the year the player chose at the age gate and the state it gives.
     *
     * @return the stored state
     */
    public static AgeGateState storeAgeGateYearOfBirth(Context context, int yearOfBirth) {
        AgeGateState state = decideAgeGateState(yearOfBirth);
        // Year and state go in one edit; apply() updates the in-memory values at once and writes
        // to disk later.
        getPreferences(context).edit().putInt(KEY_YEAR_OF_BIRTH, yearOfBirth).putInt(KEY_STATE, state.getValue())
                .apply();
        Logger.debug(TAG, "Age gate answered: year = %s, state = %s", yearOfBirth, state);
        return state;
    }

    public AgeGateState getAgeGateState() {
        return getAgeGateState(context);
    }

    public boolean getAgeGatePassed() {
        return getStoredAgeGatePassed(context);
    }

    /** @return whether the age screen is switched on (grid flag "ageScreen", on until the grid says otherwise) */
    public boolean canPassAge() {
        // Stays true until a grid has stored the flag.
        return Util.getGridSharedPreferences(context).getBoolean(GRID_KEY_AGE_SCREEN, true);
    }

    public int getAgeGateYearOfBirth() {
        // -1 when no year was ever stored.
        return getPreferences(context).getInt(KEY_YEAR_OF_BIRTH, -1);
    }

    public GenderGateState getAgeGateUserGender() {
        return GenderGateState.getGenderGateStateByValue(getPreferences(context).getInt(KEY_GENDER, -1));
    }

    /**
     * Called after a grid download: decides the stored answer again against the age rule (a pending state
     * waits for this), stores a changed state and reports the change.
     */
    public void verifyAgeGateStateFromGrid(Activity activity, BigQueryTracker bqTracker) {
        AgeGateState oldState = getAgeGateState();
        int yearOfBirth = getAgeGateYearOfBirth();
        // With no stored year there is nothing to decide again, so states such as NEVER_USED or
        // FORCE_SHOW are kept.
        if (yearOfBirth < 0) {
            return;
        }
        // This can turn FAILED into PASSED once enough years have gone by, and it replaces
        // FORCE_SHOW or GRID_LIMIT_PENDING with PASSED or FAILED.
        AgeGateState newState = decideAgeGateState(yearOfBirth);
        if (newState == oldState) {
            return;
        }
        // Uses the same preferences file as the context held here, so it is the same store. The
        // state is written before the event is reported.
        getPreferences(activity).edit().putInt(KEY_STATE, newState.getValue()).apply();
        Logger.debug(TAG, "Age gate state from grid: %s -> %s", oldState, newState);
        if (bqTracker != null) {
            BigQueryEvent.Builder builder = new BigQueryEvent.Builder("age-gate", "state-change");
            builder.setP1(oldState.name());
            builder.setP2(newState.name());
            // The event carries the old state name in p1 and the new one in p2.
            bqTracker.addEvent(builder.build(activity), true);
        }
    }
}
