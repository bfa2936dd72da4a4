/*
 * Shows the user's feedback history as a chat-style list and sends new feedback. onCreate asks
 * NetworkAgent for the history by UID and shows a progress dialog; the submit button sends the
 * trimmed input through the same handler. That handler receives both replies, tells them apart by
 * msg.what, updates the FeedBAckListAdapter on success and then scrolls to the last item.
 */
package com.talrivan.manku.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.adapter.FeedBAckListAdapter;
import com.talrivan.manku.data.FeedBackData;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

import java.util.ArrayList;

public class FeedBackActivity extends Activity {

	/**
	 * Action string used by createIntent, so the activity is started by this action rather than by
	 * class.
	 */
	private static final String LAUCH = "com.talrivan.manku.FeedBackActivity";
	
	private Button returnBtn,commitBtn;
	private EditText inputText;
	private ListView list;
	
	private MyProgressDialog progressDialog=null;
	private FeedBAckListAdapter adapter;
	
	public static Intent createIntent(){
		Intent intent = new Intent(LAUCH);
		return intent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		
		setContentView(R.layout.view_feedback);
		
		progressDialog = new MyProgressDialog(FeedBackActivity.this);
		
		initUI();
		
		/* get history of feedback */
		NetworkAgent.getInstance(FeedBackActivity.this).feedbackListAPI(LocalSetting.getInstance(FeedBackActivity.this).UID, handler);
		// The request goes out before the dialog shows; the handler dismisses it on any reply.
		if(!progressDialog.isShowing()){
			progressDialog.showWithMessage("正在获取反馈信息！～");
		}
	}
	
	public void initUI(){
		returnBtn = (Button)findViewById(R.id.feedback_return_btn);
	    returnBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FeedBackActivity.this.finish();
			}
		});
	    
	    inputText = (EditText)findViewById(R.id.feedback_input_text);
	    commitBtn = (Button)findViewById(R.id.feedback_commit_btn);
	    commitBtn.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Whitespace-only input counts as empty and only shows a toast, so nothing is
				// sent.
				if(inputText.getText().toString().trim().equals("")){
					LXToast.makeText(FeedBackActivity.this, "请输入反馈内容！", Toast.LENGTH_SHORT).show();
				}else{
					if(!progressDialog.isShowing()){
						progressDialog.showWithMessage("正在提交反馈信息！～");
					}
					NetworkAgent.getInstance(FeedBackActivity.this).feedbackAPI(LocalSetting.getInstance(FeedBackActivity.this).UID,
							inputText.getText().toString().trim(), handler);
				}
			}
		});
	    
	    list = (ListView)findViewById(R.id.feedback_listview); 
	    
	    adapter = new FeedBAckListAdapter(this);
		list.setAdapter(adapter);
		// Selecting index getCount() scrolls to the end of the list; the same call is repeated
		// after each data change.
		list.setSelection(adapter.getCount());
	}
	
	private final Handler handler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			// Dismissed before msg.what is checked, so every reply, successful or not, ends the
			// wait.
			if(progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			// Both API calls put the server body in the Bundle under the key "response";
			// judgeCodeValid checks it for code "1000".
			String response = msg.getData().getString("response");
			if(msg.what == MessageData.GET_FEEDBACKLIST_DATA_SUCCESS){
				if(Utils.judgeCodeValid(response, "1000", FeedBackActivity.this)){
					ArrayList<FeedBackData> feedBackDatas = FeedBackData.parseFeedBackDatasFromJSON(response);
					
					// A local greeting item with source false is inserted at index 0, so it heads
					// the list above the parsed history.
					FeedBackData info = new FeedBackData();
					info.source=false;
					info.content="你好，我是漫库小助手，欢迎您给我提出产品感受和建议！";
					feedBackDatas.add(0, info);
					
					adapter.setData(feedBackDatas);
					list.setSelection(adapter.getCount());
				}else{
					LXToast.makeText(FeedBackActivity.this, "加载失败！！", Toast.LENGTH_SHORT).show();
				}
				
			}else if(msg.what == MessageData.GET_FEEDBACK_DATA_SUCCESS){
				if(Utils.judgeCodeValid(response, "1000", FeedBackActivity.this)){
					LXToast.makeText(FeedBackActivity.this, "提交成功！我们会尽快给您回复！", Toast.LENGTH_SHORT).show();
					
					// Appends the submitted text locally with source true instead of reloading the
					// history; createTime is left empty.
					FeedBackData data = new FeedBackData();
					data.uid = LocalSetting.getInstance(FeedBackActivity.this).UID;
					data.createTime = "";
					// Reads the input box when the reply arrives, so it still holds the sent text
					// here; the box is cleared only after the item is added.
					data.content = inputText.getText().toString().trim();
					data.source = true;
					adapter.addData(data);
					list.setSelection(adapter.getCount());
					
					inputText.setText("");
				}else{
					LXToast.makeText(FeedBackActivity.this, "加载失败！！", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
}
