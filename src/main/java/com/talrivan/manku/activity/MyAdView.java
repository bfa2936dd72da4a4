/*
 * Subclasses the offers web view without adding behaviour; onCreate only delegates.
 */
package com.talrivan.manku.activity;

import android.os.Bundle;

import cn.waps.OffersWebView;

public class MyAdView extends OffersWebView {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
