/*
 * Builds and shows a share dialog from entries added beforehand. setCustomerLogo appends a logo, a
 * label and a click listener to three parallel lists. show turns each index into one clickable
 * TextView in a horizontal row inside a new Dialog, and finish dismisses that dialog. The set*
 * methods store their values under fixed keys in reqMap.
 */
package com.talrivan.manku.onekeyshare;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrivan.manku.R;

/**
 * The share panel: a dialog listing the custom platform entries (logo above its label). A click on
 * an entry runs that entry's listener. The other settings are only kept.
 */
public class OnekeyShare {
	/**
	 * A later call with the same key overwrites the earlier value; setNotification stores two keys
	 * at once.
	 */
	private HashMap<String, Object> reqMap = new HashMap<String, Object>();
	/**
	 * logos, labels and listeners are filled only by setCustomerLogo, so index i in each of the
	 * three lists belongs to the same entry.
	 */
	private ArrayList<Bitmap> logos = new ArrayList<Bitmap>();
	private ArrayList<String> labels = new ArrayList<String>();
	private ArrayList<View.OnClickListener> listeners = new ArrayList<View.OnClickListener>();
	/**
	 * Only the dialog from the latest show call is kept, so finish closes that one.
	 */
	private Dialog dialog;

	public void setNotification(int icon, String title) {
		reqMap.put("notifyIcon", icon);
		reqMap.put("notifyTitle", title);
	}

	public void setAddress(String address) {
		reqMap.put("address", address);
	}

	public void setTitle(String title) {
		reqMap.put("title", title);
	}

	public void setTitleUrl(String titleUrl) {
		reqMap.put("titleUrl", titleUrl);
	}

	public void setText(String text) {
		reqMap.put("text", text);
	}

	public void setImagePath(String imagePath) {
		reqMap.put("imagePath", imagePath);
	}

	public void setImageUrl(String imageUrl) {
		reqMap.put("imageUrl", imageUrl);
	}

	public void setUrl(String url) {
		reqMap.put("url", url);
	}

	public void setFilePath(String filePath) {
		reqMap.put("filePath", filePath);
	}

	public void setComment(String comment) {
		reqMap.put("comment", comment);
	}

	public void setSite(String site) {
		reqMap.put("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		reqMap.put("siteUrl", siteUrl);
	}

	public void setVenueName(String venueName) {
		reqMap.put("venueName", venueName);
	}

	public void setVenueDescription(String venueDescription) {
		reqMap.put("venueDescription", venueDescription);
	}

	public void setLatitude(float latitude) {
		reqMap.put("latitude", latitude);
	}

	public void setLongitude(float longitude) {
		reqMap.put("longitude", longitude);
	}

	public void setSilent(boolean silent) {
		reqMap.put("silent", silent);
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
		reqMap.put("customizeCallback", callback);
	}

	/** Adds an entry to the panel, in call order. */
	public void setCustomerLogo(Bitmap logo, String label, View.OnClickListener ocListener) {
		logos.add(logo);
		labels.add(label);
		listeners.add(ocListener);
	}

	/** Shows the panel; each entry is one TextView with its logo drawn above the label. */
	public void show(Context context) {
		// A new Dialog is made on every call, so entries added after one show appear only on the
		// next show.
		dialog = new Dialog(context);
		dialog.setTitle(R.string.share_to);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.HORIZONTAL);
		panel.setGravity(Gravity.CENTER);
		// 10 dp converted to pixels and used for the panel and for each entry; at density 3 it is
		// 30 px.
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		panel.setPadding(pad, pad, pad, pad);
		for (int i = 0; i < labels.size(); i++) {
			TextView item = new TextView(dialog.getContext());	// the dialog theme's text colour reads on it
			item.setGravity(Gravity.CENTER);
			item.setPadding(pad, pad, pad, pad);
			item.setText(labels.get(i));
			// A null logo leaves the entry as a plain label.
			if (logos.get(i) != null) {
				BitmapDrawable logo = new BitmapDrawable(context.getResources(), logos.get(i));
				item.setCompoundDrawablesWithIntrinsicBounds(null, logo, null, null);
			}
			// The listener runs on click, and the dialog stays open until finish is called.
			item.setOnClickListener(listeners.get(i));
			panel.addView(item);
		}
		dialog.setContentView(panel);
		dialog.show();
	}

	/** Closes the panel; the entry listeners call this after starting their share. */
	public void finish() {
		// Does nothing before the first show, or when the dialog is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
