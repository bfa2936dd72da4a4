package com.talrivan.manku.network;

/**
 * loopj's client, shared by all of NetworkAgent's requests.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	private static AsyncHttpClient instance;

	public static synchronized AsyncHttpClient getInstance() {
		if (instance == null) {
			instance = new AsyncHttpClient();
		}
		return instance;
	}
}
