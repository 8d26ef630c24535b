/*
 * Defines the integer action codes that are fired through the state manager and dispatched by
 * switch statements such as ToiletPaperState.onAction. The codes are grouped by hundreds: 1–17 are
 * general touch and tool actions, the 100s the toothbrush, the 200s the toilet-paper game and the
 * 300s the toothbrush timer. Every value must stay unique, because the codes are used as case
 * labels and a duplicate label fails to compile.
 */
package com.ixtenix.talkingginger.gamelogic;

import com.ixtenix.gamelogic.Actions;

public final class GingerActions implements Actions {
    public static final int POKE_HEAD                = 1;
    public static final int POKE_BODY                = 2;
    public static final int POKE_LEFT_FOOT           = 3;
    public static final int POKE_RIGHT_FOOT          = 4;
    public static final int FACE_STRETCH_LEFT        = 5;
    public static final int FACE_STRETCH_RIGHT       = 6;
    public static final int FACE_STRETCH_BACK        = 7;
    public static final int FACE_STRETCH_STOP        = 8;
    public static final int SWIPE              = 9;
    public static final int PUZZLE             = 10;
    public static final int TOILET_PAPER       = 11;
    public static final int SHOWER_START       = 12;
    public static final int SHOWER_END         = 13;
    public static final int HAIR_DRYER_START   = 14;
    public static final int HAIR_DRYER_END     = 15;
    public static final int TOOTH_PASTE_BUTTON = 16;
    public static final int STOPWATCH          = 17;
    /**
     * This code is not among the cases of ToiletPaperState.onAction, so firing it while that state
     * is current reaches the default branch and throws IllegalArgumentException.
     */
    public static final int START_OFFERS       = 400;

    /**
     * ToiletPaperState lists this whole block as explicitly ignored, so these codes can be fired
     * while the toilet game is open without throwing.
     */
    public static final int TOOTHBRUSH_START          = 100;
    public static final int TOOTHBRUSH_STOP           = 101;
    public static final int TOOTHBRUSH_BUTTON_START   = 102;
    public static final int TOOTHBRUSH_BUTTON_STOP    = 103;
    public static final int TOOTHBRUSH_MOVE_LEFT      = 104;
    public static final int TOOTHBRUSH_MOVE_RIGHT     = 105;
    public static final int TOOTHBRUSH_MOVE_UP        = 106;
    public static final int TOOTHBRUSH_MOVE_DOWN      = 107;

    public static final int CLOSE_TOILET              = 200;
    public static final int REFRESH_TOILET            = 201;
    public static final int TOILET_POINT              = 202;
    public static final int TOILET_FINISH_ROLL        = 203;
    public static final int TOILET_FOLLOW             = 204;
    public static final int TOILET_SHOW_SCOREBOARD    = 205;
    public static final int TOILET_START_ROLL         = 206; // sets the timer in motion
    public static final int TOILET_FOLLOW_PAUSE       = 207; // pauses the follow animation
    public static final int FIRST_TOILET_POINT        = 208; // toilet first point anim

    /**
     * Like START_OFFERS, these two codes are not handled in ToiletPaperState.onAction and throw
     * there.
     */
    public static final int TOOTHBRUSH_TIMER_STOP  = 300;
    public static final int TOOTHBRUSH_TIMER_CLOSE = 301;

}
