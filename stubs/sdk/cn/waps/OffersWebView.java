// Stand-in for the waps offer-wall SDK's offers screen. It holds only what the app uses, so that
// the app's own code can run; it shows a plain notice instead of the real offer list.
package cn.waps;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OffersWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("Offer wall stand-in: the waps offer list is not available here.");
		setContentView(text);
	}
}
