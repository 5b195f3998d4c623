/*
 * Integer message codes in three groups, one per hundred: 200 to 218 for finished speech, 100 to
 * 111 for heard input and 300 to 307 for what is seen. Every value in the class is distinct, so a
 * code's group can be read from its range alone.
 */
package com.prilenex.robotic.bellinofree.manager;

public class ManagerMessages {
	
	/**
	 * Codes 200 to 218 follow declaration order, one per spoken sentence; most names end in DONE,
	 * while SPEAK_TIMEOUT and SPEAK_SEE_NO_ONE share the same numbering.
	 */
	public static final int SPEAK_BYE_DONE = 200;
	public static final int SPEAK_HELLO_DONE = 201;
	public static final int SPEAK_SEE_U_YES_DONE = 202;
	public static final int SPEAK_SEE_U_NO_DONE = 203;
	public static final int SPEAK_I_KNOW_U_DONE = 204;
	public static final int SPEAK_WHO_ARE_YOU_DONE = 205;
	public static final int SPEAK_REPEAT_GET_TO_KNOW_DONE = 206;
	public static final int SPEAK_REPEAT_NAME_DONE = 207;
	public static final int SPEAK_DONT_TRY_AGAIN_GET_TO_KNOW_DONE = 208;
	public static final int SPEAK_LOOK_AT_ME_DONE = 209;
	public static final int SPEAK_NICE_TO_MEET_U_DONE = 210;
	public static final int SPEAK_JOKE_DONE = 211;
	public static final int SPEAK_DONT_UNDERSTAND_U_DONE = 212;
	public static final int SPEAK_SMILING_DONE = 213;
	public static final int SPEAK_NO_SMILING_DONE = 214;
	public static final int SPEAK_TIMEOUT = 215;
	public static final int SPEAK_I_AM_FINE_DONE = 216;
	public static final int SPEAK_OWN_NAME_DONE = 217;
	public static final int SPEAK_SEE_NO_ONE = 218;

	/**
	 * Declared out of numeric order, but together they fill 100 to 111 with each value used once.
	 */
	public static final int LISTEN_HELLO = 100;
	public static final int LISTEN_BYE = 104;
	public static final int LISTEN_YES = 105;
	public static final int LISTEN_NO = 106;
	public static final int LISTEN_NAME = 107;
	public static final int LISTEN_TELL_JOKE = 108;
	public static final int LISTEN_TIMEOUT = 109;
	public static final int LISTEN_WHO_AM_I = 103;
	public static final int LISTEN_SEE_ME = 102;
	public static final int LISTEN_WHATS_YOUR_NAME = 111;
	public static final int LISTEN_DONT_UNDERSTAND = 101;
	public static final int LISTEN_HOW_R_YOU = 110;
	
	/**
	 * SEE_NOTHING and SEE_NO_ONE are separate codes, 300 and 307, at the two ends of this range.
	 */
	public static final int SEE_NOTHING = 300;		
	public static final int SEE_FACES = 301;		// Mehrere Gesichter
	public static final int SEE_KNOWN_FACE = 302;	// Gesicht bekannt
	public static final int SEE_UNKNOWN_FACE = 303; // Gesicht unbekannt
	public static final int SEE_NEW_BUDDY = 304;	// Gesicht bekannt wird zu neuem Gesicht
	public static final int SEE_SMILE = 305;		// Gesicht bekannt, lachend
	public static final int SEE_NO_SMILE = 306;	// Gesicht bekannt, nicht lachend
	public static final int SEE_NO_ONE = 307;

}
