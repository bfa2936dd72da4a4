/*
 * Sells coins for money and makes sure each paid trade reaches the server. initUI draws one row
 * per PRICES/SCORES pair, and a buy click runs recharge. recharge pays through PayStandIn, stores
 * the paid trade in the database and calls sendRecharge. sendRecharge posts the trade to the
 * recharge API with a Handler that rechargeHandler builds for that one trade. Only a reply that
 * Utils.judgeCodeValid accepts against "1000" updates the user's score and the balance label, and
 * deletes the stored trade. onCreate reads uid once, then resends every stored trade of that user
 * with the paid code.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import alipay.PayStandIn;

import com.talrivan.manku.R;
import com.talrivan.manku.data.RechargeExData;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

import java.util.ArrayList;

/**
 * Coin recharge. A paid trade is kept as RechargeExData until the server confirms it, so a trade
 * whose confirmation was lost is sent again the next time this screen opens. Reached only while
 * signed in (SettingView shows the button only then; PurchaseActicity needs a user).
 */
public class RechargeActivity extends BaseActivity {

	private static final String LAUCH = "com.talrivan.manku.RechargeActivity";

	/* 价格(元)与所得金币 */
	private static final int[] PRICES = { 1, 5, 10 };
	/**
	 * Matched to PRICES by index, so row i sells SCORES[i] coins for PRICES[i]; for example, row 1
	 * shows 5元 and 500金币. Both arrays must stay the same length.
	 */
	private static final int[] SCORES = { 100, 500, 1000 };

	private TextView userMoney;
	private MyProgressDialog progressDialog;
	private ManKuDatabase db;
	private String uid;

	public static Intent createIntent() {
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_recharge);

		progressDialog = new MyProgressDialog(this);
		db = ManKuDatabase.getInstance(this);
		// Read once; the whole screen, including the pending-trade lookup and every request, uses
		// this uid.
		uid = LocalSetting.getInstance(this).UID;

		initUI();

		// 重新提交未确认的充值
		ArrayList<RechargeExData> pending = db.queryRechargeExDatas(uid);
		for (RechargeExData data : pending) {
			// Only paid trades are kept, so their code is the paid one.
			sendRecharge(data, PayStandIn.PAID);
		}
	}

	private void initUI() {
		findViewById(R.id.recharge_return_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RechargeActivity.this.finish();
			}
		});

		userMoney = (TextView) findViewById(R.id.recharge_user_money);
		// The balance comes from the local user row, not from the server; only a successful reply
		// below updates it.
		userMoney.setText("余额：" + db.queryUserByUserID(uid).score + "金币");

		LinearLayout container = (LinearLayout) findViewById(R.id.recharge_view_ll);
		for (int i = 0; i < PRICES.length; i++) {
			// Copied into finals so that each row's listener keeps its own price and score pair.
			final int price = PRICES[i];
			final int score = SCORES[i];
			View item = LayoutInflater.from(this).inflate(R.layout.recharge_item, container, false);
			((TextView) item.findViewById(R.id.recharge_item_money)).setText(price + "元");
			((TextView) item.findViewById(R.id.recharge_item_score)).setText(score + "金币");
			item.findViewById(R.id.recharge_item_purBtn).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					recharge(price, score);
				}
			});
			container.addView(item);
		}
	}

	private void recharge(int price, int score) {
		PayStandIn.Result result = PayStandIn.pay(score + "金币", price);
		// A null result means no payment was made, so nothing is stored or sent.
		if (result == null) {
			LXToast.makeText(this, "支付未成功，未充值", Toast.LENGTH_SHORT).show();
			return;
		}
		// Kept before the server is asked, so a lost reply is retried on the next open.
		RechargeExData data = new RechargeExData();
		data.trade_no = result.tradeNo;
		data.score = String.valueOf(score);
		db.replaceRechargeExData(data, uid);
		sendRecharge(data, result.tradeCode);
	}

	private void sendRecharge(RechargeExData data, String tradeCode) {
		// Several pending trades may be resent at once; the dialog is shown only once, and the
		// first reply that arrives dismisses it.
		if (!progressDialog.isShowing()) {
			progressDialog.showWithMessage("正在充值...");
		}
		NetworkAgent.getInstance(this).rechargeAPI(uid, LocalSetting.getInstance(this).skey,
				data.trade_no, data.score, tradeCode, rechargeHandler(data));
	}

	/**
	 * One handler per trade, so the reply knows which RechargeExData it confirms.
	 */
	private Handler rechargeHandler(final RechargeExData data) {
		return new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				String response = msg.getData().getString("response");
				if (msg.what == 16777189) {
					// On any other code the trade stays kept for the next open.
					if (Utils.judgeCodeValid(response, "1000", RechargeActivity.this)) {
						UserData reply = UserData.parseUserDataFromJSON(response);
						if (reply != null) {
							// Only the score is taken from the reply; the rest of the stored user
							// row is kept as it is.
							UserData user = db.queryUserByUserID(uid);
							user.score = reply.score;
							db.replace(user);
							userMoney.setText("余额：" + user.score + "金币");
						}
						// Runs whenever the code was accepted, even when the reply could not be
						// parsed as a user, so a confirmed trade is not resent.
						db.deleteRechargeExData(data);
						LXToast.makeText(RechargeActivity.this, "充值成功！", Toast.LENGTH_SHORT).show();
					}
				} else if (msg.what == 16777190) {
					LXToast.makeText(RechargeActivity.this, "网络问题，充值将在下次打开时重新提交", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
