package com.ixtenix.funnetworks.agegate;

/**
 * Gender given at the age gate; the value is the one stored under "ageGateGender" (-1: not given).
 */
public enum GenderGateState {
    /**
     * Unknown values, including the -1 preference default, map to UNKNOWN.
     */
    UNKNOWN(-1),
    MALE(0),
    FEMALE(1);

    private final int value;

    GenderGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static GenderGateState getGenderGateStateByValue(int value) {
        for (GenderGateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return UNKNOWN;
    }
}
