/*
 * Runs the pay-for-content screen. On creation it sends an order request for the book, chapter and
 * type given in the intent, and myHandler receives both the order reply and the later purchase
 * reply. From the order reply it works out which balance covers the cost: points (漫豆), score (金币),
 * both or neither. It then buys at once, shows an order summary to confirm, offers to switch
 * currency, or sends the user to recharge. A successful purchase is written to the local database
 * and preferences, and each exit path in the handlers calls finishBybackValue, which returns a
 * result code plus the chapter id.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.data.BookData;
import com.talrivan.manku.data.BookDetailedData;
import com.talrivan.manku.data.OrderData;
import com.talrivan.manku.data.PurchaseData;
import com.talrivan.manku.data.UserData;
import com.talrivan.manku.database.ManKuDatabase;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.MySharedPreference;
import com.talrivan.manku.utils.StateCodeUtils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

public class PurchaseActicity extends Activity {

	private Button startButton;
	private LinearLayout prepareLayout;
	private LinearLayout orderLayout;
	private LinearLayout purchaseOkLayout;
	private LinearLayout changePurchaseTypeLayout;

	private TextView prepareTips;
	private TextView purchase_bookname;
	private TextView purchase_chaptername;
	private TextView purchase_type;
	private TextView purchase_money;
	private TextView purchase_overage;
	private ImageView purchase_auto_flag;
	private Button purchase_ok;
	private Button money_type;

	private TextView changeTips;

	/**
	 * Intent extras read once in onCreate. type "1" selects the purchase_type1 label. from sets
	 * the start button text, marks the browser path when it is "auto", and picks the result code
	 * in deal_purchaseA_startRead.
	 */
	private String type;
	private String bid;
	private String cid;
	private String cname;
	private String from;
	/**
	 * Loaded from preferences and toggled by the auto flag image. It is saved back only in
	 * saveData after a successful purchase, and it is sent with the browser-triggered buy.
	 */
	private boolean autoOrdering;

	/**
	 * Outcomes of canPurchase; each currency branch compares canPurchaseType against these to
	 * decide whether the confirm button is enabled.
	 */
	private final int CAN_PURCHASE_ALL = 35;
	private final int CAN_PURCHASE_ONLY_POINTS = 36;
	private final int CAN_PURCHASE_ONLY_SCORE = 37;
	private final int CAN_PURCHASE_NOTHING = 38;

	/**
	 * Set only when an order reply is parsed; before that it is 0, which matches none of the
	 * constants.
	 */
	private int canPurchaseType;

	private OrderData orderData;
	private PurchaseData purchaseData;
	private UserData userData;
	private MyProgressDialog progressDialog;
	private ManKuDatabase db;
	
	private MySharedPreference mySharedPreference;
	
	/**
	 * Set in initUI when from is "auto". Together with autoOrdering it makes the order reply
	 * trigger the buy without showing the order screen.
	 */
	private boolean isFromBrowser = false;
	/**
	 * true pays with points (漫豆), false with score (金币). It is read from preferences in onCreate
	 * and written back in onDestroy, so the last choice carries over to the next launch.
	 */
	private boolean isMandouPurchase = false;

	private static final String LAUCH = "com.talrivan.manku.PurchaseActicity";

	/**
	 * Callers must add the type, bid, cid, cname and from extras; from must be non-null because
	 * initUI calls equals on it.
	 */
	public static Intent createIntent() {
		Intent intent = new Intent(LAUCH);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, so these calls must stay
		// above it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_purchase);
		
		mySharedPreference = new MySharedPreference(this);
		progressDialog = new MyProgressDialog(this);

		db = ManKuDatabase.getInstance(this);

		Intent intent = getIntent();
		type = intent.getStringExtra("type");
		bid = intent.getStringExtra("bid");
		cid = intent.getStringExtra("cid");
		cname = intent.getStringExtra("cname");
		from = intent.getStringExtra("from");
		
		autoOrdering = mySharedPreference.getAutoBuyState();
		
		// Missing extra defaults to portrait.
		boolean isPortrait = intent.getBooleanExtra("orientation", true);
		if (isPortrait)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// userData supplies uid and skey for every network call, so a user row for the current UID
		// must exist.
		userData = db.queryUserByUserID(LocalSetting.getInstance(this).UID);

		initUI();
		
		// Read after initUI; the currency switch and confirm button are drawn from it later, in
		// refreshOrderData.
		isMandouPurchase = mySharedPreference.getPurchaseType();
		
		// No progress dialog is shown for this request; the prepare layout stays visible until
		// myHandler gets the reply.
		NetworkAgent.getInstance(this).orderAPI(userData.uid, userData.skey,
				type, bid, cid, myHandler);
	}

	private void initUI() {
		prepareLayout = (LinearLayout) findViewById(R.id.purchase_prepare_layout);
		orderLayout = (LinearLayout) findViewById(R.id.purchase_orderinfo_layout);
		purchaseOkLayout = (LinearLayout) findViewById(R.id.purchase_ok_layout);
		prepareTips = (TextView) findViewById(R.id.purchase_tips);

		startButton = (Button) findViewById(R.id.purchase_start);

		// Any from value other than these three leaves the default button text and tip.
		if (from.equals("read"))
			startButton.setText("开始阅读");
		else if (from.equals("download"))
			startButton.setText("开始下载");
		else if (from.equals("auto")){
			prepareTips.setText("正在支付...");
			isFromBrowser  = true;
		}

		purchase_bookname = (TextView) findViewById(R.id.purchase_bookname);
		purchase_chaptername = (TextView) findViewById(R.id.purchase_chaptername);
		purchase_type = (TextView) findViewById(R.id.purchase_type);
		purchase_money = (TextView) findViewById(R.id.purchase_money);
		purchase_overage = (TextView) findViewById(R.id.purchase_overage);
		purchase_auto_flag = (ImageView) findViewById(R.id.purchase_auto_flag);
		
		if (autoOrdering) {
			purchase_auto_flag
					.setBackgroundResource(R.drawable.auto_purchase_on);
		} else {
			purchase_auto_flag
					.setBackgroundResource(R.drawable.auto_purchase_off);
		}

		// Flipping the image only changes local state; nothing is persisted until saveData runs
		// after a purchase.
		purchase_auto_flag.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!autoOrdering)
					purchase_auto_flag
							.setBackgroundResource(R.drawable.auto_purchase_on);
				else
					purchase_auto_flag
							.setBackgroundResource(R.drawable.auto_purchase_off);

				autoOrdering = !autoOrdering;
			}
		});

		purchase_ok = (Button) findViewById(R.id.purchase_buy_ok);
		
		money_type = (Button) findViewById(R.id.money_type);
		money_type.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String overage_temp = getResources().getString(
						R.string.purchase_overage);
				String string;
				// The flag still holds the old choice here and is flipped last, so this
				// branch renders the currency being switched to.
				if (!isMandouPurchase) {
					money_type.setBackgroundResource(R.drawable.switch_on);
					money_type.setText("漫豆");
					
					string = String.format(overage_temp,
							orderData.points, "漫豆");
					
					// The tag, 1 or 0, is what deal_purchaseA_submit checks; the background only
					// mirrors it. For example, with CAN_PURCHASE_ONLY_SCORE, switching to points
					// greys the button and tags it 0.
					if(canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType ==CAN_PURCHASE_ONLY_POINTS){
						purchase_ok.setBackgroundResource(R.drawable.button_backgroud);
						purchase_ok.setTag(1);
					}else{
						purchase_ok.setBackgroundResource(R.drawable.button_backgroud_gray);
						purchase_ok.setTag(0);
					}
				} else {
					money_type.setBackgroundResource(R.drawable.switch_off);
					money_type.setText("金币");
					
					string = String.format(overage_temp,
							String.valueOf(userData.score), "金币");
					
					if(canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType ==CAN_PURCHASE_ONLY_SCORE){
						purchase_ok.setBackgroundResource(R.drawable.button_backgroud);
						purchase_ok.setTag(1);
					}else{
						purchase_ok.setBackgroundResource(R.drawable.button_backgroud_gray);
						purchase_ok.setTag(0);
					}
				}
				purchase_overage.setText(string);
				
				isMandouPurchase = !isMandouPurchase;
			}
		});

		changePurchaseTypeLayout = (LinearLayout) findViewById(R.id.purchase_change_layout);
		changeTips = (TextView) findViewById(R.id.purchase_change_tips);

		// Initial state. The four layouts are shown one at a time, and each later step makes
		// exactly one of them visible.
		prepareLayout.setVisibility(View.VISIBLE);
		orderLayout.setVisibility(View.GONE);
		purchaseOkLayout.setVisibility(View.GONE);
		changePurchaseTypeLayout.setVisibility(View.GONE);
	}

	/**
	 * Handles replies to both orderAPI and buyAPI; the raw response text arrives in the message
	 * bundle under "response".
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String response = msg.getData().getString("response");

			// Dismissed on every message, because the dialog is shown only before manual buy
			// requests.
			if (progressDialog.isShowing())
				progressDialog.dismiss();

			// 下单请求返回
			if (msg.what == 16777209) {
				// The reply's state code must equal "1000" for the order URL; any other result
				// closes the screen with result 0.
				if (StateCodeUtils.judgeCodeValid(NetworkAgent.getInstance(
						PurchaseActicity.this).orderURL, response, "1000",
						PurchaseActicity.this)) {
					orderData = OrderData.parseOrderInfoFromJson(response);

					// Computed here, before branching, because the toggle, confirm and change
					// buttons all read it later.
					canPurchaseType = canPurchase();

					// 金币 漫豆 都不够的情况
					if (canPurchaseType == CAN_PURCHASE_NOTHING) {
						LXToast.makeText(PurchaseActicity.this,
								R.string.statecode_api_oder_1003,Toast.LENGTH_SHORT)
								.show();
						Intent intent = RechargeActivity.createIntent();
						startActivity(intent);
						finishBybackValue(0);
					} else {

						// On the browser path with auto-buy, it pays immediately if the remembered
						// currency covers the cost. If only the other currency does, it shows the
						// switch prompt instead. For example, isMandouPurchase true with
						// CAN_PURCHASE_ONLY_SCORE falls through to refreshChangeTipsData.
						if (isFromBrowser && autoOrdering) {
							if (isMandouPurchase
									&& (canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType == CAN_PURCHASE_ONLY_POINTS)) {
								// autoOrdering is passed here; the manual buy paths always pass
								// false.
								NetworkAgent.getInstance(PurchaseActicity.this)
										.buyAPI(userData.uid, userData.skey,
												orderData.orderId, "points",
												autoOrdering, myHandler);
							} else if (!isMandouPurchase
									&& (canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType == CAN_PURCHASE_ONLY_SCORE)) {
								NetworkAgent.getInstance(PurchaseActicity.this)
										.buyAPI(userData.uid, userData.skey,
												orderData.orderId, "score",
												autoOrdering, myHandler);
							} else {
								refreshChangeTipsData();
							}
						} else {
							refreshOrderData();
						}
					}
				}else{
					finishBybackValue(0);
				}
			// 下单请求失败
			} else if (msg.what == 16777184) {
				LXToast.makeText(PurchaseActicity.this, "网络问题，请重试",Toast.LENGTH_SHORT).show();
				finishBybackValue(0);
			// 购买请求返回
			} else if (msg.what == 16777185) {
				if (StateCodeUtils.judgeCodeValid(NetworkAgent.getInstance(
						PurchaseActicity.this).purchaseURL, response, "1000",
						PurchaseActicity.this)) {
					purchaseData = PurchaseData.parsePurchaseInfoFromJSON(response);
					
					// Runs before the branch, so balances and purchase records are stored on both
					// the auto and the manual path.
					saveData();

					// 自动购买且来源于浏览器时直接返回，否则显示购买成功界面
					if (isFromBrowser && autoOrdering) {
						// On the browser path the success screen is skipped and the caller gets
						// result 2.
						finishBybackValue(2);
					} else {
						prepareLayout.setVisibility(View.GONE);
						orderLayout.setVisibility(View.GONE);
						purchaseOkLayout.setVisibility(View.VISIBLE);
					}
				}else{
					finishBybackValue(0);
				}
			// 购买请求失败
			} else if (msg.what == 16777186) {
				LXToast.makeText(PurchaseActicity.this, "网络问题，请重新下单",Toast.LENGTH_SHORT).show();
				finishBybackValue(0);
			}
		}
	};

	/**
	 * Fills the summary from orderData and cname. The currency switch and confirm button are drawn
	 * straight from isMandouPurchase, without flipping it. Then only the order layout is shown.
	 */
	private void refreshOrderData() {
		String bookname_temp = getResources()
				.getString(R.string.purchase_bookname);
		String bookname;
		bookname = String.format(bookname_temp, orderData.bookName);
		purchase_bookname.setText(bookname);

		String chaptername_temp = getResources().getString(
				R.string.purchase_chapternames);
		String chaptername;
		chaptername = String.format(chaptername_temp, cname);
		purchase_chaptername.setText(chaptername);

		String type_str;
		// Any value other than "1" shows the purchase_type0 label.
		if (type.equals("1"))
			type_str = getResources().getString(R.string.purchase_type1);
		else
			type_str = getResources().getString(R.string.purchase_type0);
		purchase_type.setText(type_str);

		String money_temp = getResources().getString(R.string.purchase_money);
		String money;
		money = String.format(money_temp, orderData.cost);
		purchase_money.setText(money);

		String overage_temp = getResources().getString(
				R.string.purchase_overage);
		String string;
		if(isMandouPurchase){
			money_type.setBackgroundResource(R.drawable.switch_on);
			money_type.setText("漫豆");
			
			string = String.format(overage_temp,
					orderData.points, "漫豆");
			
			if(canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType ==CAN_PURCHASE_ONLY_POINTS){
				purchase_ok.setBackgroundResource(R.drawable.button_backgroud);
				purchase_ok.setTag(1);
			}else{
				purchase_ok.setBackgroundResource(R.drawable.button_backgroud_gray);
				purchase_ok.setTag(0);
			}
		}else{
			money_type.setBackgroundResource(R.drawable.switch_off);
			money_type.setText("金币");
			
			string = String.format(overage_temp,
					orderData.score, "金币");
			
			if(canPurchaseType == CAN_PURCHASE_ALL || canPurchaseType ==CAN_PURCHASE_ONLY_SCORE){
				purchase_ok.setBackgroundResource(R.drawable.button_backgroud);
				purchase_ok.setTag(1);
			}else{
				purchase_ok.setBackgroundResource(R.drawable.button_backgroud_gray);
				purchase_ok.setTag(0);
			}
		}
		purchase_overage.setText(string);

		if (autoOrdering) {
			purchase_auto_flag
					.setBackgroundResource(R.drawable.auto_purchase_on);
		} else {
			purchase_auto_flag
					.setBackgroundResource(R.drawable.auto_purchase_off);
		}

		orderLayout.setVisibility(View.VISIBLE);
		prepareLayout.setVisibility(View.GONE);
		purchaseOkLayout.setVisibility(View.GONE);
		changePurchaseTypeLayout.setVisibility(View.GONE);
	}

	/**
	 * Reached only when the remembered currency cannot pay but the other one can. The template is
	 * filled with the lacking currency first, then the usable one, e.g. CAN_PURCHASE_ONLY_POINTS
	 * gives ("金币", "漫豆"). For any other canPurchaseType the tip stays empty.
	 */
	private void refreshChangeTipsData() {
		String changeTemp = getResources()
				.getString(R.string.purchase_change);
		String tips = "";
		if(canPurchaseType == CAN_PURCHASE_ONLY_POINTS){
			tips = String.format(changeTemp, "金币",
					"漫豆");
		} else if (canPurchaseType == CAN_PURCHASE_ONLY_SCORE){
			tips = String.format(changeTemp, "漫豆",
					"金币");
		}
		
		changeTips.setText(tips);
		orderLayout.setVisibility(View.GONE);
		prepareLayout.setVisibility(View.GONE);
		purchaseOkLayout.setVisibility(View.GONE);
		changePurchaseTypeLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Persists the auto-buy choice and records the purchased book. It copies the reply's chapter
	 * detail and new balances into the local rows, so the book detail and user rows for bid and
	 * uid must already exist.
	 */
	private void saveData() {
		mySharedPreference.saveAutoBuyState(autoOrdering);
		
		BookData book = db.queryBookByBID(bid);
		db.replacePurchase(book, userData.uid);

		BookDetailedData bookDetailedData = db.queryBookDetailed(bid,userData.uid);
		bookDetailedData.detailed = purchaseData.detailed;
		db.replaceBookDetailed(bookDetailedData, userData.uid);

		// A fresh user row is read and written back; the activity's own userData field keeps its
		// old balances.
		UserData userData2 = db.queryUserByUserID(userData.uid);
		userData2.score = purchaseData.score;
		userData2.points = purchaseData.points;
		db.replace(userData2);
	}
	//0:购买“取消”   1:余额不足“取消”  2:“开始阅读” 3：“开始下载”
	private void finishBybackValue(int number) {
		// 1, 2 and 3 are passed through as result codes. Any other argument is reported as 0.
		Intent intent_mian = new Intent();
		// The chapter id is returned with every result code, including cancels.
		intent_mian.putExtra("cid", cid);
		if( number == 1 )
			setResult(1, intent_mian);
		else if ( number == 2 || number == 3 )
			setResult(number, intent_mian);
		else
			setResult(0, intent_mian);
		finish();
	}

	/**
	 * Each balance is compared with the cost on its own, and equality counts as enough. For
	 * example, cost 50, points 30 and score 80 gives CAN_PURCHASE_ONLY_SCORE; points 50 and score
	 * 50 gives CAN_PURCHASE_ALL.
	 */
	private int canPurchase() {
		if (orderData.points < orderData.cost
				&& orderData.score < orderData.cost)
			return CAN_PURCHASE_NOTHING;
		else if (orderData.points < orderData.cost
				&& orderData.score >= orderData.cost)
			return CAN_PURCHASE_ONLY_SCORE;
		else if (orderData.points >= orderData.cost
				&& orderData.score < orderData.cost)
			return CAN_PURCHASE_ONLY_POINTS;
		else
			return CAN_PURCHASE_ALL;
	}

	/**
	 * Click handler on the order screen. The tag is 1 only when the selected currency covers the
	 * cost, so a grey button does nothing.
	 */
	public void deal_purchaseA_submit(View v) {
		if ((Integer) v.getTag() == 1) {
			progressDialog.showWithMessage("正在处理订单...");
			if (isMandouPurchase) {
				NetworkAgent.getInstance(PurchaseActicity.this).buyAPI(
						userData.uid, userData.skey, orderData.orderId,
						"points", false, myHandler);
			} else {
				NetworkAgent.getInstance(PurchaseActicity.this).buyAPI(
						userData.uid, userData.skey, orderData.orderId,
						"score", false, myHandler);
			}
		}
	}
	
	public void deal_purchaseA_cancel_1(View v) {
		finishBybackValue(0);
	}
	
	/**
	 * Success-screen handler: returns 2 when the screen was opened from reading, 3 otherwise.
	 */
	public void deal_purchaseA_startRead(View v) {
		if(from.equals("read")){
			finishBybackValue(2);
		}else{
			finishBybackValue(3);
		}
	}

	/**
	 * Returns result 1 to the caller.
	 */
	public void deal_purchaseA_cancel_2(View v) {
		finishBybackValue(1);
	}

	/**
	 * Buys with the only currency that can pay and stores that choice, so onDestroy saves it. Any
	 * other canPurchaseType does nothing.
	 */
	public void deal_purchase_change_ok(View v) {
		if (canPurchaseType == CAN_PURCHASE_ONLY_POINTS){
			NetworkAgent.getInstance(PurchaseActicity.this).buyAPI(userData.uid, userData.skey, orderData.orderId,
					"points", false, myHandler);
			isMandouPurchase = true;
		}else if(canPurchaseType == CAN_PURCHASE_ONLY_SCORE){
			NetworkAgent.getInstance(PurchaseActicity.this).buyAPI(userData.uid, userData.skey, orderData.orderId,
					"score", false, myHandler);
			isMandouPurchase = false;
		}
	}

	public void deal_purchase_change_cancel(View v) {
		finishBybackValue(0);
	}
	
	//记录购买方式时的漫豆or金币的标识
	@Override
	public void onDestroy(){
		super.onDestroy();
		// Runs on every exit, including cancels, so a currency switch made without buying is still
		// remembered.
		mySharedPreference.savePurchaseType(isMandouPurchase);
	}
}
