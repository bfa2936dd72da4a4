/*
 * Builds a dialog from lx_mydialog in MyDialogStyle. showWithMessage sets the text and starts the
 * progress animation on the image again before each show, so the spin restarts every time the
 * dialog appears.
 */
package com.talrivan.manku.view;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivan.manku.R;

/**
 * The app's busy dialog: a spinning image (lx_img) above a message (lx_message).
 */
public class MyProgressDialog extends Dialog {

	private ImageView img;
	private TextView message;

	public MyProgressDialog(Context context) {
		super(context, R.style.MyDialogStyle);
		setContentView(R.layout.lx_mydialog);
		img = (ImageView) findViewById(R.id.lx_img);
		message = (TextView) findViewById(R.id.lx_message);
	}

	public void showWithMessage(String msg) {
		message.setText(msg);
		img.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress));
		show();
	}
}
