/*
 * Holds the speech app id and three distinct codes, 1 to 3, named start, stop and cancel.
 */
package com.belberio.warfare;

public class SHConstant {

	public static final String SPEECH_APPID = "YOUR_SPEECH_APP_ID";

	public static final int SPEECH_START = 1;
	public static final int SPEECH_STOP = 2;
	public static final int SPEECH_CANCEL = 3;
}
