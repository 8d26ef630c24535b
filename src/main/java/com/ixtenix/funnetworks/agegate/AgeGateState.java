package com.ixtenix.funnetworks.agegate;

/**
 * Stored state of the age gate. The values are the ones stored and handed to the ad SDK.
 */
public enum AgeGateState {
    /**
     * These numbers are stored, so changing one makes stored states read as another state or as
     * NEVER_USED.
     */
    AGE_GATE_NEVER_USED(0),
    AGE_GATE_PASSED(1),
    AGE_GATE_FAILED(2),
    AGE_GATE_FORCE_SHOW(3),
    AGE_GATE_GRID_LIMIT_PENDING(4);

    private final int value;

    AgeGateState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** @return the state of the value, NEVER_USED for an unknown value */
    public static AgeGateState getAgeGateStateByValue(int value) {
        for (AgeGateState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return AGE_GATE_NEVER_USED;
    }
}
