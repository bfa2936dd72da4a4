// Stand-in for the Tencent Open SDK (QQ sign-in). It holds only what the app uses, so that the
// app's own code can run.
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

	void onComplete(JSONObject response);

	void onError(UiError e);

	void onCancel();
}
