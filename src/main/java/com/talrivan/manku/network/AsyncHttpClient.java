/*
 * Gives one process-wide loopj client, created lazily by getInstance. Before loopj's own
 * sendRequest runs a request, it switches that request's response handler to synchronous mode.
 */
package com.talrivan.manku.network;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

/**
 * loopj's client, shared by all of NetworkAgent's requests.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	private static AsyncHttpClient instance;

	/**
	 * Synchronized so that two threads asking at the same moment cannot each create a client.
	 */
	public static synchronized AsyncHttpClient getInstance() {
		if (instance == null) {
			instance = new AsyncHttpClient();
		}
		return instance;
	}

	/**
	 * loopj 1.4.4 hands a reply to the caller's thread through a weak reference to the response
	 * handler, so a handler collected once its request has run drops the reply unseen. NetworkAgent's
	 * handlers only pass the reply on to the app's own Handlers, so they are called on the request's
	 * thread instead.
	 */
	@Override
	protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
			String contentType, ResponseHandlerInterface responseHandler, Context context) {
		// Set on every request, so the handler's callbacks run on the thread that performs the
		// request instead of being posted back to the caller's thread.
		responseHandler.setUseSynchronousMode(true);
		return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
	}
}
