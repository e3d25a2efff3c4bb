package com.mibevel.UI.settings;

import android.os.Bundle;
import android.webkit.WebView;

import com.mibevel.R;
import com.mibevel.core.UpfrontAppController;
import com.mibevel.core.UpfrontBaseActivity;

import org.json.JSONObject;

public class UpfrontAccessCardActivity extends UpfrontBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_access_card);
		WebView webView = (WebView) findViewById(R.id.webView);
		// getBytes() takes the platform default charset, so the QR content depends on it for
		// non-ASCII addresses.
		byte[] emailBytes = UpfrontAppController.getInstance().currentUser.email.getBytes();
		// The e-mail is Base64-encoded twice before being rendered as a QR code
		String qrCode =android.util.Base64.encodeToString(emailBytes,android.util.Base64.DEFAULT);
		qrCode =android.util.Base64.encodeToString(qrCode.getBytes(),android.util.Base64.DEFAULT);

		// The chart service returns the chl value as a 300x300 QR image, which the web view shows.
		// URL-encoded, so plus signs, slashes, equals signs and line breaks arrive intact.
		String popURL="https://chart.googleapis.com/chart?cht=qr&chs=300x300&chl="+android.net.Uri.encode(qrCode);
		webView.loadUrl(popURL);
		// The event is sent with no properties.
		JSONObject xTrackingObject = new JSONObject();
		UpfrontAppController.getInstance().trackUserEvent("Access Card Scan", xTrackingObject);	
	}
}
