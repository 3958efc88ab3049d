package com.solbetor.controller;

/**
 * Every method here is an empty body. Methods returning int always report 0, and HandleMessage
 * only logs to stderr.
 */
public class JNIDelegate {

	/***************************************************
	  Does nothing.
	 ***************************************************/
	public void Invalidate() {
	}

	public void SetSystemVolume(int iVolume) {

	}

	public void RegisterWav(int iIdx, byte []pData, int iLen) {

	}

	public void HandleMessage(byte []pData, int iLen) {
		System.err.println( "Erro:Not Handled" );
	}

	/**
	 * Start recording audio.
	 * @return 0 if success
	 */
	int StartAudioRecorder() { return 0; }

	/**
	 * Stop recording audio.
	 */
	void StopAudioRecorder() { }

	/**
	 * Start recording camera.
	 * @return 0 if success
	 */
	int StartCamera(int iVideoIDX) { return 0; }

	void StopCamera() { }

	void NotifyCameraActive(int isActive) { }

	int VideoEncodeFormat(int iVideoIDX) { return 0; }

	int VideoEncodeResolution(int iVideoIDX) { return 0; }

} // END JNIDelegate.java
