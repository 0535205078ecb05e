/*
 * Picks a help page from the app's assets by the device's default language and loads it into the
 * web view of the help layout. Polish, Japanese and Korean have their own pages, and any other
 * language gets the generic page.
 */
package com.jaltevo.scamera.ui.help;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jaltevo.scamera.R;

import java.util.Locale;

@SuppressWarnings("boxing")
public class HelpActivity extends Activity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set layout view.
		setContentView(R.layout.view_help);

		// Find the help view.
		final WebView helpView = (WebView) findViewById(R.id.wv_help);

		// Localizable HTML.
		if (Locale.getDefault().getLanguage().equals("pl")) {
			helpView.loadUrl("file:///android_asset/help_pl.html");
		} else if (Locale.getDefault().getLanguage().equals("ja")) {
			helpView.loadUrl("file:///android_asset/help_ja.html");
		} else if (Locale.getDefault().getLanguage().equals("ko")) {
			// Only the Korean page sets the web view's default text encoding, and it does so
			// before loading so that the page is decoded with it.
			final WebSettings webSettings = helpView.getSettings();
			webSettings.setDefaultTextEncodingName("utf-8");
			helpView.loadUrl("file:///android_asset/help_ko.html");
		} else {
			helpView.loadUrl("file:///android_asset/help.html");
		}
	}
}
