/*
 * Lets the user write a review for the book whose bid comes in the intent, with a live character
 * counter, and submits it through NetworkAgent.commentAPI. Empty text is refused, and a stored UID
 * of "0" redirects to login. Otherwise a progress dialog stays up until mHandler gets the reply,
 * and a "1000" state code closes the screen.
 */
package com.talrivan.manku.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;
import com.talrivan.manku.data.MessageData;
import com.talrivan.manku.network.NetworkAgent;
import com.talrivan.manku.settings.LocalSetting;
import com.talrivan.manku.utils.Utils;
import com.talrivan.manku.view.LXToast;
import com.talrivan.manku.view.MyProgressDialog;

public class ReViewActivity extends BaseActivity {

    private String bid = "";
    private TextView inputNum;
    private EditText inputText;
    private MyProgressDialog myProgressDialog;

    private static final String LAUCH="com.talrivan.manku.ReViewActivity";
    public static Intent createIntent(){
        Intent intent = new Intent(LAUCH);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.view_review);
        Intent intent = getIntent();
        bid = intent.getStringExtra("bid");
        // A null or empty bid shows a toast and closes the screen.
        if (bid == null || bid.equals("")) {
            LXToast.makeText(ReViewActivity.this , "书籍ID不正确" , Toast.LENGTH_SHORT).show();
            finish();
        }
        myProgressDialog = new MyProgressDialog(this);
        inputNum = (TextView)findViewById(R.id.review_input_num);
        inputText = (EditText) findViewById(R.id.review_input_content);
        inputText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against 500, e.g. "12/500" after twelve characters.
                inputNum.setText(inputText.getText().toString().length() + "/" + 500);
            }
        });
    }

    public void commentActivity_back(View v){
        finish();
    }

    public void commentActivity_commit(View v){
        String comment = inputText.getText().toString();
        // Only a zero-length comment is rejected; whitespace-only text is submitted.
        if (comment.length() < 1) {
            LXToast.makeText(ReViewActivity.this , "评论内容为空！" , Toast.LENGTH_SHORT).show();
        } else {
            String uid = LocalSetting.getInstance(this).UID;
            String skey = LocalSetting.getInstance(this).skey;
            // A UID of "0" opens the login screen; the text stays in the field and nothing is
            // sent.
            if (uid.equals("0")) {
                Intent intent = LoginActivity.createIntent();
                startActivity(intent);
            } else {
                myProgressDialog.showWithMessage("正在提交评论内容。。。");
                NetworkAgent.getInstance(this).commentAPI(uid , skey ,bid,comment,mHandler);
            }
        }
    }

    /**
     * Any message other than GET_COMMENT_DATA_SUCCESS is reported as a failure. On success with a
     * code other than "1000", judgeCodeValid handles it and the screen stays open.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (myProgressDialog.isShowing()) myProgressDialog.dismiss();
            String response = msg.getData().getString("response");
            // 评论请求返回
            if (msg.what == MessageData.GET_COMMENT_DATA_SUCCESS) {
                if (Utils.judgeCodeValid(response, "1000",ReViewActivity.this )) {
                    LXToast.makeText(ReViewActivity.this,"感谢您的评论~",Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                LXToast.makeText(ReViewActivity.this,"评论失败，请重试！",Toast.LENGTH_SHORT).show();
            }
        }
    };
}
