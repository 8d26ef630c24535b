/*
 * Builds short beep sequences as 16-bit mono PCM and plays them through SuperstarSound objects on
 * short-lived worker threads. Each sound index picks a row of eight tone numbers in
 * chatPetsMatrix. Each tone number from 1 to 5 picks a frequency in Hz from chatPetsFreq.
 * setupSamples lays the tones out as 40 ms sine bursts with 110 ms of silence between them. The
 * public play methods lock the singleton and decide whether to start a new SoundPlayerThread,
 * which stops the current sound, builds or takes the next one and stores it in currSound. If the
 * platform reports no usable buffer size, bufferSizeInBytes stays 0 and every play and stop method
 * returns at once.
 */
package com.ixtenix.superstars;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.ixtenix.engine.sound.SuperstarSound;
import com.ixtenix.funnetworks.repackaged.com.google.common.base.Preconditions;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.talkingfriends.TalkingFriendsApplication;

import java.util.LinkedList;
import java.util.Queue;

public class SuperstarsSoundGenerator {

    private final static String TAG = SuperstarsSoundGenerator.class.getName();

    /**
     * Singleton slot, filled lazily by getInstance.
     */
    private static SuperstarsSoundGenerator chatPetzSoundGenerator;
    
    private float PI = (float)Math.PI;
    
    //FREQUENCIES
    int[] chatPetsFreq = new int[] {17575, 17800, 17975, 18170, 18400};
    
    //MATRIX
    int[][] chatPetsMatrix = new int[][]  {

    /* 000 */  {1,2,5,2,5,2,5,2}, 
    /* 001 */  {1,3,4,2,5,2,5,2}, 
    /* 002 */  {1,4,5,2,5,2,5,2}, 
    /* 003 */  {1,5,3,2,5,2,5,2}, 
    /* 004 */  {1,2,4,3,4,2,5,2}, 
    /* 005 */  {1,3,5,3,4,2,5,2}, 
    /* 006 */  {1,4,2,3,4,2,5,2}, 
    /* 007 */  {1,5,4,3,4,2,5,2}, 
    /* 008 */  {1,2,5,4,5,2,5,2}, 
    /* 009 */  {1,3,2,4,5,2,5,2}, 
    /* 010 */  {1,4,2,4,5,2,5,2}, 
    /* 011 */  {1,5,3,4,5,2,5,2}, 
    /* 012 */  {1,2,3,5,3,2,5,2}, 
    /* 013 */  {1,3,4,5,3,2,5,2}, 
    /* 014 */  {1,4,3,5,3,2,5,2}, 
    /* 015 */  {1,5,2,5,3,2,5,2}, 
    /* 016 */  {1,2,5,2,4,3,4,2}, 
    /* 017 */  {1,3,4,2,4,3,4,2}, 
    /* 018 */  {1,4,5,2,4,3,4,2}, 
    /* 019 */  {1,5,3,2,4,3,4,2}, 
    /* 020 */  {1,2,4,3,5,3,4,2}, 
    /* 021 */  {1,3,5,3,5,3,4,2}, 
    /* 022 */  {1,4,2,3,5,3,4,2}, 
    /* 023 */  {1,5,4,3,5,3,4,2}, 
    /* 024 */  {1,2,5,4,2,3,4,2}, 
    /* 025 */  {1,3,2,4,2,3,4,2}, 
    /* 026 */  {1,4,2,4,2,3,4,2}, 
    /* 027 */  {1,5,3,4,2,3,4,2}, 
    /* 028 */  {1,2,3,5,4,3,4,2}, 
    /* 029 */  {1,3,4,5,4,3,4,2}, 
    /* 030 */  {1,4,3,5,4,3,4,2}, 
    /* 031 */  {1,5,2,5,4,3,4,2}, 
    /* 032 */  {1,2,5,2,5,4,5,2}, 
    /* 033 */  {1,3,4,2,5,4,5,2}, 
    /* 034 */  {1,4,5,2,5,4,5,2}, 
    /* 035 */  {1,5,3,2,5,4,5,2}, 
    /* 036 */  {1,2,4,3,2,4,5,2}, 
    /* 037 */  {1,3,5,3,2,4,5,2}, 
    /* 038 */  {1,4,2,3,2,4,5,2}, 
    /* 039 */  {1,5,4,3,2,4,5,2}, 
    /* 040 */  {1,2,5,4,2,4,5,2}, 
    /* 041 */  {1,3,2,4,2,4,5,2}, 
    /* 042 */  {1,4,2,4,2,4,5,2}, 
    /* 043 */  {1,5,3,4,2,4,5,2}, 
    /* 044 */  {1,2,3,5,3,4,5,2}, 
    /* 045 */  {1,3,4,5,3,4,5,2}, 
    /* 046 */  {1,4,3,5,3,4,5,2}, 
    /* 047 */  {1,5,2,5,3,4,5,2}, 
    /* 048 */  {1,2,5,2,3,5,3,2}, 
    /* 049 */  {1,3,4,2,3,5,3,2}, 
    /* 050 */  {1,4,5,2,3,5,3,2}, 
    /* 051 */  {1,5,3,2,3,5,3,2}, 
    /* 052 */  {1,2,4,3,4,5,3,2}, 
    /* 053 */  {1,3,5,3,4,5,3,2}, 
    /* 054 */  {1,4,2,3,4,5,3,2}, 
    /* 055 */  {1,5,4,3,4,5,3,2}, 
    /* 056 */  {1,2,5,4,3,5,3,2}, 
    /* 057 */  {1,3,2,4,3,5,3,2}, 
    /* 058 */  {1,4,2,4,3,5,3,2}, 
    /* 059 */  {1,5,3,4,3,5,3,2}, 
    /* 060 */  {1,2,3,5,2,5,3,2}, 
    /* 061 */  {1,3,4,5,2,5,3,2}, 
    /* 062 */  {1,4,3,5,2,5,3,2}, 
    /* 063 */  {1,5,2,5,2,5,3,2}, 
    /* 064 */  {1,2,5,2,5,2,4,3}, 
    /* 065 */  {1,3,4,2,5,2,4,3}, 
    /* 066 */  {1,4,5,2,5,2,4,3}, 
    /* 067 */  {1,5,3,2,5,2,4,3}, 
    /* 068 */  {1,2,4,3,4,2,4,3}, 
    /* 069 */  {1,3,5,3,4,2,4,3}, 
    /* 070 */  {1,4,2,3,4,2,4,3}, 
    /* 071 */  {1,5,4,3,4,2,4,3}, 
    /* 072 */  {1,2,5,4,5,2,4,3}, 
    /* 073 */  {1,3,2,4,5,2,4,3}, 
    /* 074 */  {1,4,2,4,5,2,4,3}, 
    /* 075 */  {1,5,3,4,5,2,4,3}, 
    /* 076 */  {1,2,3,5,3,2,4,3}, 
    /* 077 */  {1,3,4,5,3,2,4,3}, 
    /* 078 */  {1,4,3,5,3,2,4,3}, 
    /* 079 */  {1,5,2,5,3,2,4,3}, 
    /* 080 */  {1,2,5,2,4,3,5,3}, 
    /* 081 */  {1,3,4,2,4,3,5,3}, 
    /* 082 */  {1,4,5,2,4,3,5,3}, 
    /* 083 */  {1,5,3,2,4,3,5,3}, 
    /* 084 */  {1,2,4,3,5,3,5,3}, 
    /* 085 */  {1,3,5,3,5,3,5,3}, 
    /* 086 */  {1,4,2,3,5,3,5,3}, 
    /* 087 */  {1,5,4,3,5,3,5,3}, 
    /* 088 */  {1,2,5,4,2,3,5,3}, 
    /* 089 */  {1,3,2,4,2,3,5,3}, 
    /* 090 */  {1,4,2,4,2,3,5,3}, 
    /* 091 */  {1,5,3,4,2,3,5,3}, 
    /* 092 */  {1,2,3,5,4,3,5,3}, 
    /* 093 */  {1,3,4,5,4,3,5,3}, 
    /* 094 */  {1,4,3,5,4,3,5,3}, 
    /* 095 */  {1,5,2,5,4,3,5,3}, 
    /* 096 */  {1,2,5,2,5,4,2,3}, 
    /* 097 */  {1,3,4,2,5,4,2,3}, 
    /* 098 */  {1,4,5,2,5,4,2,3}, 
    /* 099 */  {1,5,3,2,5,4,2,3}, 
    /* 100 */  {1,2,4,3,2,4,2,3}, 
    /* 101 */  {1,3,5,3,2,4,2,3}, 
    /* 102 */  {1,4,2,3,2,4,2,3}, 
    /* 103 */  {1,5,4,3,2,4,2,3}, 
    /* 104 */  {1,2,5,4,2,4,2,3}, 
    /* 105 */  {1,3,2,4,2,4,2,3}, 
    /* 106 */  {1,4,2,4,2,4,2,3}, 
    /* 107 */  {1,5,3,4,2,4,2,3}, 
    /* 108 */  {1,2,3,5,3,4,2,3}, 
    /* 109 */  {1,3,4,5,3,4,2,3}, 
    /* 110 */  {1,4,3,5,3,4,2,3}, 
    /* 111 */  {1,5,2,5,3,4,2,3}, 
    /* 112 */  {1,2,5,2,3,5,4,3}, 
    /* 113 */  {1,3,4,2,3,5,4,3}, 
    /* 114 */  {1,4,5,2,3,5,4,3}, 
    /* 115 */  {1,5,3,2,3,5,4,3}, 
    /* 116 */  {1,2,4,3,4,5,4,3}, 
    /* 117 */  {1,3,5,3,4,5,4,3}, 
    /* 118 */  {1,4,2,3,4,5,4,3}, 
    /* 119 */  {1,5,4,3,4,5,4,3}, 
    /* 120 */  {1,2,5,4,3,5,4,3}, 
    /* 121 */  {1,3,2,4,3,5,4,3}, 
    /* 122 */  {1,4,2,4,3,5,4,3}, 
    /* 123 */  {1,5,3,4,3,5,4,3}, 
    /* 124 */  {1,2,3,5,2,5,4,3}, 
    /* 125 */  {1,3,4,5,2,5,4,3}, 
    /* 126 */  {1,4,3,5,2,5,4,3}, 
    /* 127 */  {1,5,2,5,2,5,4,3}, 
    /* 128 */  {1,2,5,2,5,2,5,4}, 
    /* 129 */  {1,3,4,2,5,2,5,4}, 
    /* 130 */  {1,4,5,2,5,2,5,4}, 
    /* 131 */  {1,5,3,2,5,2,5,4}, 
    /* 132 */  {1,2,4,3,4,2,5,4}, 
    /* 133 */  {1,3,5,3,4,2,5,4}, 
    /* 134 */  {1,4,2,3,4,2,5,4}, 
    /* 135 */  {1,5,4,3,4,2,5,4}, 
    /* 136 */  {1,2,5,4,5,2,5,4}, 
    /* 137 */  {1,3,2,4,5,2,5,4}, 
    /* 138 */  {1,4,2,4,5,2,5,4}, 
    /* 139 */  {1,5,3,4,5,2,5,4}, 
    /* 140 */  {1,2,3,5,3,2,5,4}, 
    /* 141 */  {1,3,4,5,3,2,5,4}, 
    /* 142 */  {1,4,3,5,3,2,5,4}, 
    /* 143 */  {1,5,2,5,3,2,5,4}, 
    /* 144 */  {1,2,5,2,4,3,2,4}, 
    /* 145 */  {1,3,4,2,4,3,2,4}, 
    /* 146 */  {1,4,5,2,4,3,2,4}, 
    /* 147 */  {1,5,3,2,4,3,2,4}, 
    /* 148 */  {1,2,4,3,5,3,2,4}, 
    /* 149 */  {1,3,5,3,5,3,2,4}, 
    /* 150 */  {1,4,2,3,5,3,2,4}, 
    /* 151 */  {1,5,4,3,5,3,2,4}, 
    /* 152 */  {1,2,5,4,2,3,2,4}, 
    /* 153 */  {1,3,2,4,2,3,2,4}, 
    /* 154 */  {1,4,2,4,2,3,2,4}, 
    /* 155 */  {1,5,3,4,2,3,2,4}, 
    /* 156 */  {1,2,3,5,4,3,2,4}, 
    /* 157 */  {1,3,4,5,4,3,2,4}, 
    /* 158 */  {1,4,3,5,4,3,2,4}, 
    /* 159 */  {1,5,2,5,4,3,2,4}, 
    /* 160 */  {1,2,5,2,5,4,2,4}, 
    /* 161 */  {1,3,4,2,5,4,2,4}, 
    /* 162 */  {1,4,5,2,5,4,2,4}, 
    /* 163 */  {1,5,3,2,5,4,2,4}, 
    /* 164 */  {1,2,4,3,2,4,2,4}, 
    /* 165 */  {1,3,5,3,2,4,2,4}, 
    /* 166 */  {1,4,2,3,2,4,2,4}, 
    /* 167 */  {1,5,4,3,2,4,2,4}, 
    /* 168 */  {1,2,5,4,2,4,2,4}, 
    /* 169 */  {1,3,2,4,2,4,2,4}, 
    /* 170 */  {1,4,2,4,2,4,2,4}, 
    /* 171 */  {1,5,3,4,2,4,2,4}, 
    /* 172 */  {1,2,3,5,3,4,2,4}, 
    /* 173 */  {1,3,4,5,3,4,2,4}, 
    /* 174 */  {1,4,3,5,3,4,2,4}, 
    /* 175 */  {1,5,2,5,3,4,2,4}, 
    /* 176 */  {1,2,5,2,3,5,3,4}, 
    /* 177 */  {1,3,4,2,3,5,3,4}, 
    /* 178 */  {1,4,5,2,3,5,3,4}, 
    /* 179 */  {1,5,3,2,3,5,3,4}, 
    /* 180 */  {1,2,4,3,4,5,3,4}, 
    /* 181 */  {1,3,5,3,4,5,3,4}, 
    /* 182 */  {1,4,2,3,4,5,3,4}, 
    /* 183 */  {1,5,4,3,4,5,3,4}, 
    /* 184 */  {1,2,5,4,3,5,3,4}, 
    /* 185 */  {1,3,2,4,3,5,3,4}, 
    /* 186 */  {1,4,2,4,3,5,3,4}, 
    /* 187 */  {1,5,3,4,3,5,3,4}, 
    /* 188 */  {1,2,3,5,2,5,3,4}, 
    /* 189 */  {1,3,4,5,2,5,3,4}, 
    /* 190 */  {1,4,3,5,2,5,3,4}, 
    /* 191 */  {1,5,2,5,2,5,3,4}, 
    /* 192 */  {1,2,5,2,5,2,3,5}, 
    /* 193 */  {1,3,4,2,5,2,3,5}, 
    /* 194 */  {1,4,5,2,5,2,3,5}, 
    /* 195 */  {1,5,3,2,5,2,3,5}, 
    /* 196 */  {1,2,4,3,4,2,3,5}, 
    /* 197 */  {1,3,5,3,4,2,3,5}, 
    /* 198 */  {1,4,2,3,4,2,3,5}, 
    /* 199 */  {1,5,4,3,4,2,3,5}, 
    /* 200 */  {1,2,5,4,5,2,3,5}, 
    /* 201 */  {1,3,2,4,5,2,3,5}, 
    /* 202 */  {1,4,2,4,5,2,3,5}, 
    /* 203 */  {1,5,3,4,5,2,3,5}, 
    /* 204 */  {1,2,3,5,3,2,3,5}, 
    /* 205 */  {1,3,4,5,3,2,3,5}, 
    /* 206 */  {1,4,3,5,3,2,3,5}, 
    /* 207 */  {1,5,2,5,3,2,3,5}, 
    /* 208 */  {1,2,5,2,4,3,4,5}, 
    /* 209 */  {1,3,4,2,4,3,4,5}, 
    /* 210 */  {1,4,5,2,4,3,4,5}, 
    /* 211 */  {1,5,3,2,4,3,4,5}, 
    /* 212 */  {1,2,4,3,5,3,4,5}, 
    /* 213 */  {1,3,5,3,5,3,4,5}, 
    /* 214 */  {1,4,2,3,5,3,4,5}, 
    /* 215 */  {1,5,4,3,5,3,4,5}, 
    /* 216 */  {1,2,5,4,2,3,4,5}, 
    /* 217 */  {1,3,2,4,2,3,4,5}, 
    /* 218 */  {1,4,2,4,2,3,4,5}, 
    /* 219 */  {1,5,3,4,2,3,4,5}, 
    /* 220 */  {1,2,3,5,4,3,4,5}, 
    /* 221 */  {1,3,4,5,4,3,4,5}, 
    /* 222 */  {1,4,3,5,4,3,4,5}, 
    /* 223 */  {1,5,2,5,4,3,4,5}, 
    /* 224 */  {1,2,5,2,5,4,3,5}, 
    /* 225 */  {1,3,4,2,5,4,3,5}, 
    /* 226 */  {1,4,5,2,5,4,3,5}, 
    /* 227 */  {1,5,3,2,5,4,3,5}, 
    /* 228 */  {1,2,4,3,2,4,3,5}, 
    /* 229 */  {1,3,5,3,2,4,3,5}, 
    /* 230 */  {1,4,2,3,2,4,3,5}, 
    /* 231 */  {1,5,4,3,2,4,3,5}, 
    /* 232 */  {1,2,5,4,2,4,3,5}, 
    /* 233 */  {1,3,2,4,2,4,3,5}, 
    /* 234 */  {1,4,2,4,2,4,3,5}, 
    /* 235 */  {1,5,3,4,2,4,3,5}, 
    /* 236 */  {1,2,3,5,3,4,3,5}, 
    /* 237 */  {1,3,4,5,3,4,3,5}, 
    /* 238 */  {1,4,3,5,3,4,3,5}, 
    /* 239 */  {1,5,2,5,3,4,3,5}, 
    /* 240 */  {1,2,5,2,3,5,2,5}, 
    /* 241 */  {1,3,4,2,3,5,2,5}, 
    /* 242 */  {1,4,5,2,3,5,2,5}, 
    /* 243 */  {1,5,3,2,3,5,2,5}, 
    /* 244 */  {1,2,4,3,4,5,2,5}, 
    /* 245 */  {1,3,5,3,4,5,2,5}, 
    /* 246 */  {1,4,2,3,4,5,2,5}, 
    /* 247 */  {1,5,4,3,4,5,2,5}, 
    /* 248 */  {1,2,5,4,3,5,2,5}, 
    /* 249 */  {1,3,2,4,3,5,2,5}, 
    /* 250 */  {1,4,2,4,3,5,2,5}, 
    /* 251 */  {1,5,3,4,3,5,2,5}, 
    /* 252 */  {1,2,3,5,2,5,2,5}, 
    /* 253 */  {1,3,4,5,2,5,2,5}, 
    /* 254 */  {1,4,3,5,2,5,2,5}, 
    /* 255 */  {1,5,2,5,2,5,2,5},};


    /**
     * The most recently started player thread; each new start replaces the reference, and older
     * threads are left to finish on their own.
     */
    private SoundPlayerThread soundPlayer;
    /**
     * Written from the player thread in generateChatPetzSound and read by the synchronized play
     * methods, so just after a start it can still point at the previous sound.
     */
    private SuperstarSound currSound;
    
    private int sampleRate = 0;
    /**
     * One sine burst per entry of chatPetsFreq, filled by pregenerateTones so setupSamples can
     * copy instead of recompute.
     */
    private short[][] pregeneratedTones = new short[chatPetsFreq.length][];

    /**
     * Tone and gap lengths in samples, fixed in the constructor: at 44100 Hz, 40 ms gives 1764 and
     * 110 ms gives 4851.
     */
    private final int sndLen;
    private final int silenceLen;
    
    /**
     * Peak sample value, half of the 16-bit range.
     */
    private float MAX_AMPLITUDE = 16383.f;
    /**
     * Holds a count of short samples, not bytes: the length of one whole sequence. It also serves
     * as the "audio available" flag that the public methods test against 0.
     */
    private int bufferSizeInBytes;
    
    /**
     * Fade ramp length in samples (5 ms, so 220). endPos is where the fade-out starts (1764 - 220
     * = 1544).
     */
    private int startPos;
    private int endPos;

    /**
     * This beep gets special treatment in playSound: a new request is allowed to cut it off, and a
     * request for it while another sound plays is appended to that sound instead.
     */
    public static int ALL_DOLLS_DOMINANT_BEEP_ID = 218;
    public static long ALL_DOLLS_DOMINANT_BEEP_TIMEOUT = 30000;

    /**
     * Wall-clock millis of the last playRepeatingSound call made in an active mode.
     */
    private long lastRepeatingBeepTime = 0;

    private boolean usingPregeneratedTones = false;

    /**
     * Read once, when the singleton is created, so TalkingFriendsApplication.getMainActivity()
     * must already return the activity at that point; a later change of that setting is not seen
     * here.
     */
    private boolean forceSSPing = TalkingFriendsApplication.getMainActivity().getForceSSPing();
    
    /**
     * Private so that instances come only from getInstance.
     */
    private SuperstarsSoundGenerator() {
        
        sampleRate = 44100;
        sndLen = (int)(0.04f * sampleRate);
        silenceLen = (int)(0.11f * sampleRate);
        startPos = (int)(0.005f*sampleRate);
        endPos = sndLen - startPos;
        
        int minBufSize = AudioTrack.getMinBufferSize(sampleRate,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // When getMinBufferSize reports an error or zero, the constructor leaves bufferSizeInBytes
        // at 0 and skips tone generation, which disables playback for the life of the singleton.
        if(minBufSize <= 0) {
            return;
        }
        
        // Eight tones plus the seven gaps between them, with no trailing gap: 8*1764 + 7*4851 =
        // 48069 samples.
        bufferSizeInBytes = chatPetsMatrix[0].length*sndLen + (chatPetsMatrix[0].length-1)*silenceLen;
        
        pregenerateTones();
    }

    /**
     * Fills the five cached bursts in chatPetsFreq order; tone numbers passed to
     * generateChatPetzTone are 1-based, so tone n lands in slot n-1. Only after this does
     * setupSamples switch to copying.
     */
    private void pregenerateTones() {
        pregeneratedTones[0] = new short[sndLen];
        pregeneratedTones[1] = new short[sndLen];
        pregeneratedTones[2] = new short[sndLen];
        pregeneratedTones[3] = new short[sndLen];
        pregeneratedTones[4] = new short[sndLen];

        generateChatPetzTone(1, pregeneratedTones[0], 0, sampleRate);
        generateChatPetzTone(2, pregeneratedTones[1], 0, sampleRate);
        generateChatPetzTone(3, pregeneratedTones[2], 0, sampleRate);
        generateChatPetzTone(4, pregeneratedTones[3], 0, sampleRate);
        generateChatPetzTone(5, pregeneratedTones[4], 0, sampleRate);

        usingPregeneratedTones = true;
    }

    /**
     * The first check skips the lock once the instance exists. The second check inside the lock
     * stops two first-time callers from both constructing it.
     */
    public static SuperstarsSoundGenerator getInstance() {
        if (chatPetzSoundGenerator != null)
            return chatPetzSoundGenerator;
        
        synchronized (SuperstarsSoundGenerator.class) {
            if (chatPetzSoundGenerator == null) {
                chatPetzSoundGenerator = new SuperstarsSoundGenerator();
            }
        }
        
        return chatPetzSoundGenerator;
    }
    
    /**
     * A new thread starts if none exists yet, if nothing is playing, or if the current sound is
     * the dominant beep, which any new request may replace. If a sound is playing and the request
     * is the dominant beep, the beep is appended to that sound instead. Any other request during
     * playback is dropped.
     */
    public synchronized void playSound(int chatPetzSoundIndex) {

        if(!TalkingFriendsApplication.isSuperStarMode() && !forceSSPing) {
            return;
        }
        
        if(bufferSizeInBytes == 0)
            return;
        
        if (soundPlayer == null) {
         	soundPlayer = new SoundPlayerThread( chatPetzSoundIndex );
        	soundPlayer.start();
        } else if (currSound == null || !currSound.isPlaying() || (currSound.beepIndex == ALL_DOLLS_DOMINANT_BEEP_ID))  {
        	soundPlayer = new SoundPlayerThread( chatPetzSoundIndex );
        	soundPlayer.start();
        } else if (currSound.isPlaying() && (chatPetzSoundIndex == ALL_DOLLS_DOMINANT_BEEP_ID)) {
        	//queue all dolls chat pets after the current sound
            currSound.appendBeep( ALL_DOLLS_DOMINANT_BEEP_ID );
        }
    }

    /**
     * Plays a ready-made sound without the mode check, and only when no thread exists yet or
     * nothing is playing. Otherwise the request is dropped, with no dominant-beep exception.
     */
    public synchronized void playPingSound(SuperstarSound sound) {

        if(bufferSizeInBytes == 0)
            return;

        if (soundPlayer == null) {
            soundPlayer = new SoundPlayerThread(sound);
            soundPlayer.start();
        } else if (currSound == null || !currSound.isPlaying()) {
            soundPlayer = new SoundPlayerThread(sound);
            soundPlayer.start();
        }
    }

     /**
      * If no player thread has ever been started, nothing happens here, even when nothing is
      * playing.
      */
     public synchronized void playSoundAfter( int afterChatPetzSoundIndex, int chatPetzSoundIndex) {
        if(!TalkingFriendsApplication.isSuperStarMode() && !forceSSPing) {
            return;
        }
        
        if(bufferSizeInBytes == 0)
            return;
        
        // currSound may still be null here if the player thread has not set it yet.
        if ( soundPlayer != null && soundPlayer.chatPetzSoundIndex == afterChatPetzSoundIndex && currSound != null && currSound.isPlaying())  {
        	// The index goes into that thread's queue, and the call also logs an error naming the
        	// index it was meant to follow.
        	soundPlayer.addBeepToQue( chatPetzSoundIndex );
            Logger.error(TAG, "Failed to play beep after %s Functionality not implemented", afterChatPetzSoundIndex);
        } else if (soundPlayer != null ) {
        	 // When a player thread exists but its sound has finished, the beep plays at once
        	 // instead of waiting.
        	 if ( currSound == null ||  !currSound.isPlaying()  ) { 
	         	soundPlayer = new SoundPlayerThread( chatPetzSoundIndex );
	        	soundPlayer.start();
        	 }
        }
    }
    	

     /**
      * Unlike the play methods this is not synchronized, so it can run while another thread is
      * swapping currSound.
      */
     public void stopCurrentSound() {
         if(bufferSizeInBytes == 0)
             return;
         
         if(!TalkingFriendsApplication.isSuperStarMode() && !forceSSPing) {
             return;
         }

     	if ( soundPlayer != null )
     		stopSoundPlayback();
     }

     public void playRepeatingSound(int chatPetzSoundIndex) {
         if(bufferSizeInBytes == 0)
             return;

         if(TalkingFriendsApplication.isSuperStarMode() || forceSSPing) {
             // The time is recorded before playSound runs. It is updated even when playSound drops
             // the request because another sound is still playing.
             lastRepeatingBeepTime = System.currentTimeMillis();
             playSound(chatPetzSoundIndex);
         }
     }

     public long getLastRepeatingBeepTime() {
         return lastRepeatingBeepTime;
     }
    
    /**
     * Stops only a sound that reports it is still playing; null or finished sounds are left alone.
     */
    private void stopSoundPlayback() {
    	if ( currSound != null && currSound.isPlaying() ) 
    		currSound.stopPlaying();
    }
      
    
    /**
     * A single-use thread: run builds or takes one sound, starts it and ends, so each playback
     * needs a new instance.
     */
    class SoundPlayerThread extends Thread {
    
    	private int chatPetzSoundIndex = -1;
    	private SuperstarSound snd;
    	private Queue<Integer> beepQue  = new LinkedList<Integer>();
    	
    	/**
    	 * With this constructor snd stays null, so run builds the sound from chatPetsMatrix and
    	 * first checks the index.
    	 */
    	public SoundPlayerThread( int chatPetzSoundIndex ) {
    		this.chatPetzSoundIndex = chatPetzSoundIndex;
       	}
    	
    	/**
    	 * With this constructor the index stays -1, the range check in generateChatPetzSound is
    	 * skipped, and the given sound is played as is.
    	 */
    	public SoundPlayerThread( SuperstarSound snd ) {
    		this.snd = snd;
       	}
    	
    	public void setChatPetzSoundIndex(  int chatPetzSoundIndex ) {
    		this.chatPetzSoundIndex = chatPetzSoundIndex;
    	}
    	
    	public void run() {
    		generateChatPetzSound( chatPetzSoundIndex, snd );
    	}
    	
    	public void addBeepToQue(int chatPetzSoundIndex) {
    		// Reads the outer currSound, so calling this before any sound has been set throws
    		// NullPointerException.
    		if ( currSound.isPlaying() ) {
    			beepQue.add(chatPetzSoundIndex);
    		}
    	}
    	
    }
    
    //internal
    private int generateChatPetzTone(int instrIndex, short[] samples, int offset, int srate) {
    	
    	// instrIndex is 1-based (1..5), so tone 1 reads chatPetsFreq[0].
    	float f = chatPetsFreq[instrIndex-1];
        float fracPos;
        float s;
        int i, pos = offset;
        
        // Phase step per sample in radians. For tone 1 at 44100 Hz this is 2*PI*17575/44100, about
        // 2.50.
        float wt = 2*PI*f / srate;
        for( i=0 ; i<sndLen; i++ ) {
        	fracPos = i;
        	s = (float)Math.sin(wt*fracPos);

            // Linear ramps at both ends: for i under 220 the gain is i/220. From 1544 on it is
            // (1764-i)/220, so 1.0 at i=1544 down to 1/220 at the last sample.
            if (i < startPos) {    //fade in
                s = s * fracPos / startPos;
            }  else if ( i >= endPos  ) { //fade out
                s = s * (sndLen-i) / startPos;
            } 
           	long sample = (long)(s*MAX_AMPLITUDE);
           	if (sample < Short.MIN_VALUE)
           		sample = Short.MIN_VALUE;
           	else if (sample > Short.MAX_VALUE)
           		sample = Short.MAX_VALUE;
        	samples[pos++] = (short) sample;	        	
        }

        // Always returns sndLen, which setupSamples adds to its write position.
        return i;
    }
    
    
	public SuperstarSound createSound( int soundIndex ) {
        return new SuperstarSound( setupSamples( soundIndex ) );
    }


	/**
	 * soundIndex must be 0..255, or the row lookup throws ArrayIndexOutOfBoundsException. Returns
	 * an empty array when audio is unavailable.
	 */
	private short[] setupSamples(int soundIndex) {
        if(bufferSizeInBytes == 0)
            return new short[0];
		// The new array starts all zeros, so the gaps between tones need no writing.
		short[] snd = new short[bufferSizeInBytes];
	    int toneIdx;
		int samplePos = 0;

		if (!usingPregeneratedTones) {
	        for (int i = 0; i<chatPetsMatrix[soundIndex].length; i++) {
				toneIdx = chatPetsMatrix[soundIndex][i];
			
				// Each tone advances the position by sndLen + silenceLen (6615 samples), so row 0
				// {1,2,5,...} puts 17575 Hz at 0, 17800 Hz at 6615, 18400 Hz at 13230. The last
				// tone ends exactly at 48069.
				samplePos += generateChatPetzTone(toneIdx, snd, samplePos, sampleRate)+silenceLen;
			}
		} else {
			for (int i = 0; i<chatPetsMatrix[soundIndex].length; i++) {
				// Matrix entries are 1-based tone numbers, so 1 is subtracted to index the cached
				// bursts.
				toneIdx = chatPetsMatrix[soundIndex][i]-1;

				System.arraycopy(pregeneratedTones[toneIdx], 0, snd, samplePos, sndLen);

				samplePos += sndLen+silenceLen;
			}
		}

		return snd;
	}
    
    /**
     * Runs on the player thread. An out-of-range index throws IllegalArgumentException there,
     * which ends that thread and leaves currSound unchanged.
     */
    private void generateChatPetzSound( int chatPetzSoundIndex, SuperstarSound snd ) {
    	
    	if ( snd == null )  {
		    Preconditions.checkArgument(chatPetzSoundIndex < 256 && chatPetzSoundIndex >=0
					, "Wrong chat petz beep number entered: %s Valid numbers are 0-255"
		    		, chatPetzSoundIndex);
    	}
        
    	if (sampleRate < 40000)
    		return;
    	
    	// The previous sound is stopped before currSound is replaced, so two sequences never
    	// overlap through this path.
    	stopSoundPlayback();
    	
    	if ( snd == null )
    		currSound = createSound( chatPetzSoundIndex );
    	else
    		currSound = snd;
    	// For a ready-made sound the index passed here is -1.
    	currSound.play( chatPetzSoundIndex );
     }

    
    /**
     * Picks one id uniformly at random: Math.random() is below 1, so (int)(n * r) lies in 0..n-1.
     * For n=3 and r=0.7 this gives index 2. A null array throws IllegalStateException. An empty
     * one throws ArrayIndexOutOfBoundsException.
     */
    public void playSoundORArray(int[] notificationIds) {
        if(bufferSizeInBytes == 0)
            return;

        Preconditions.checkState(notificationIds != null, "beeps is null");

        int range = notificationIds.length;
        double rnd = (double) (range) * Math.random();

        playSound(notificationIds[(int) rnd]);
    }

    public void playSoundOR(Integer... beeps) {
        if(bufferSizeInBytes == 0)
            return;

        Preconditions.checkState(beeps != null, "beeps is null");

        int range = beeps.length;
        double rnd = (double) (range) * Math.random();

        playSound(beeps[(int) rnd]);
    }

    /**
     * Chooses the beep the same way as playSoundOR, then defers to playSoundAfter. If no player
     * thread has started yet, the chosen beep does not play.
     */
    public void playSoundAfterOR( int afterChatPetzSoundIndex, Integer... beeps) {
        if(bufferSizeInBytes == 0)
            return;

        Preconditions.checkState(beeps != null, "beeps is null");

        int range = beeps.length;
        double rnd = (double) (range) * Math.random();

        playSoundAfter( afterChatPetzSoundIndex, beeps[(int)rnd]);
    }

    public void playSoundAND(Integer... beeps) {
        if(bufferSizeInBytes == 0)
            return;

        Preconditions.checkState(beeps != null, "beeps is null");
    }

}
