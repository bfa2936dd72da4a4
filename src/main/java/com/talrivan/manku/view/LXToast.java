/*
 * Builds toasts that show text in the app's own lx_toast layout, centred vertically. The two
 * static factories differ only in taking a CharSequence or a string resource id, and callers still
 * have to call show() on the result.
 */
package com.talrivan.manku.view;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talrivan.manku.R;

public class LXToast extends Toast {

	public LXToast(Context context) {
		super(context);
	}
	
	@SuppressWarnings("deprecation")
	public static Toast makeText(Context context, CharSequence text,
			int duration) {
		// The result is a plain Toast, not an LXToast. The layout is inflated with no parent, so
		// layout attributes on its root in XML do not apply.
		Toast result = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.lx_toast, null);
		TextView tv = (TextView) layout.findViewById(R.id.lx_toast_content);
		tv.setText(text);
		result.setView(layout);
		result.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		result.setDuration(duration);

		return result;
	}

	public static Toast makeText(Context context, int resId, int duration) {
		Toast result = new Toast(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.lx_toast, null);
		TextView tv = (TextView) layout.findViewById(R.id.lx_toast_content);
		tv.setText(resId);
		result.setView(layout);
		result.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		result.setDuration(duration);

		return result;
	}
}
