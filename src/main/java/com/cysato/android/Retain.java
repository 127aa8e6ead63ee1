package com.cysato.android;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

/**
 * Class that carries the connection and the audio state over to the next instance after a
 * configuration change.
 */
class Retain {
	// the open connection
	public CysatoRemoteConnection connection;

	// the audio player and recorder
	public MediaPlayer player;
	public MediaRecorder recorder;

	// the file being recorded
	public String path;

	// when the recording started, -1 when not recording
	public long recording = -1;

	// the message being played, or null
	public Long id;
}
