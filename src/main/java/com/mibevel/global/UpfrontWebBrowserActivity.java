/*
 * Shows either the terms text or a web page in one web view, with the top bar tinted for the
 * selected creator, and closes with a slide in the opposite direction.
 */
package com.mibevel.global;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.mibevel.R;
import com.mibevel.core.UpfrontAPIBuilder;
import com.mibevel.core.UpfrontBaseActivity;

import org.json.JSONObject;

/**
 * In-app browser. PAGE_TYPE "TERMS" shows the terms text from getTerms ("terms" key of the
 * answer); any other type (e.g. "SPECIAL") loads PAGE_URL.
 */
public class UpfrontWebBrowserActivity extends UpfrontBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_browser);

		// The layout must hold an UpfrontTopNav under this id.
		UpfrontTopNav topNav = (UpfrontTopNav) getFragmentManager().findFragmentById(R.id.fragmentTopNav);
		topNav.colorizeWithCurrentCreator();

		final WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this web view rather than in an outside browser.
		webView.setWebViewClient(new WebViewClient());

		// Written this way round so that a missing PAGE_TYPE takes the URL branch instead of
		// throwing.
		if ("TERMS".equals(getIntent().getStringExtra("PAGE_TYPE"))) {
			new AQuery(this).ajax(UpfrontAPIBuilder.APIForTerms(), JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json, AjaxStatus status) {
					if (json != null) {
						// A failed request gives a null json and leaves the page blank; a missing
						// "terms" key loads "" and also shows a blank page.
						webView.loadDataWithBaseURL(null, json.optString("terms"), "text/html", "UTF-8", null);
					}
				}
			});
		} else {
			webView.loadUrl(getIntent().getStringExtra("PAGE_URL"));
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
}
