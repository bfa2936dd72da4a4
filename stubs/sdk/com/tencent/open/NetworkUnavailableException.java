// Stand-in for the Tencent Open SDK (QQ sign-in). It holds only what the app uses, so that the
// app's own code can run.
package com.tencent.open;

public class NetworkUnavailableException extends Exception {

	public NetworkUnavailableException(String message) {
		super(message);
	}
}
