/*
 * Checks an API reply's code and, when it does not match, shows a message chosen by the pair of
 * API URL and code. Whenever no such pair has a message here, it hands off to
 * Utils.judgeCodeValid.
 */
package com.talrivan.manku.utils;

import android.content.Context;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.view.LXToast;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils.judgeCodeValid with the message chosen by the API that answered.
 */
public class StateCodeUtils {

	/**
	 * The index in this list picks the message from the per-API arrays below, so their order must
	 * match: 1002 first, 1005 last.
	 */
	private static final List<String> CODES = Arrays.asList("1002", "1003", "1004", "1005");

	/**
	 * True only when "code" equals rightCode. Otherwise shows the API's statecode_api_* message,
	 * or Utils' generic one when the API has none for the code. 1002 also clears UID and skey.
	 */
	public static boolean judgeCodeValid(String apiUrl, String jsonStr, String rightCode,
			Context context) {
		// Stays null for unparsable JSON or a missing or null code; then no branch below matches,
		// and Utils decides.
		String code = null;
		try {
			JSONObject jsonObject = new JSONObject(jsonStr);
			if (!jsonObject.isNull("code"))
				code = jsonObject.getString("code");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (code != null && code.equals(rightCode)) {
			return true;
		}

		int resId = 0;
		int i = CODES.indexOf(code);
		NetworkAgent agent = NetworkAgent.getInstance(context);
		if ("1001".equals(code)) {
			resId = R.string.statecode_api_1001;
		} else if (apiUrl != null && i >= 0) {
			// URLs are matched by string equality with the agent's fields. Example: purchaseURL
			// with code 1004 gives i = 2, which selects statecode_api_buy_1004.
			if (apiUrl.equals(agent.orderURL)) {
				resId = new int[] { R.string.statecode_api_oder_1002, R.string.statecode_api_oder_1003,
						R.string.statecode_api_oder_1004, R.string.statecode_api_oder_1005 }[i];
			} else if (apiUrl.equals(agent.purchaseURL)) {
				resId = new int[] { R.string.statecode_api_buy_1002, R.string.statecode_api_buy_1003,
						R.string.statecode_api_buy_1004, R.string.statecode_api_buy_1005 }[i];
			} else if (apiUrl.equals(agent.sharePointsURL) && "1003".equals(code)) {
				// The share-points API has its own message only for code 1003.
				resId = R.string.statecode_api_sharepoints_1003;
			}
		}

		if (resId == 0) {
			// no message of this API for the code: Utils' messages (and its 1002 sign-out)
			return Utils.judgeCodeValid(jsonStr, rightCode, context);
		}
		if ("1002".equals(code)) {
			// skey失效，清空 uid 和 skey
			LocalSetting.getInstance(context).UID = "0";
			LocalSetting.getInstance(context).skey = "";
		}
		LXToast.makeText(context, resId, Toast.LENGTH_SHORT).show();
		return false;
	}
}
