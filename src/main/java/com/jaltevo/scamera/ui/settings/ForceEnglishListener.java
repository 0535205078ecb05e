/*
 * Reacts to the force-English checkbox by switching the app locale and restarting the settings
 * screen so its strings reload. Turning it on switches to English unless the current language
 * already matches. Turning it off restores the language held in
 * SplashScreenActivity.currentLanguage. The activity restarts only when the language differs.
 */
package com.jaltevo.scamera.ui.settings;

import android.content.Intent;
import android.preference.Preference;

import com.jaltevo.scamera.ui.splashscreen.SplashScreenActivity;

final class ForceEnglishListener implements Preference.OnPreferenceChangeListener {
	final Preferences preferences;

	ForceEnglishListener(Preferences preferences) {
		this.preferences = preferences;
	}

	private void restartActivity() {
		Intent intent = preferences.getIntent();
		preferences.finish();
		preferences.startActivity(intent);
	}

	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		try {
			boolean useEnglish = (Boolean)newValue;
			if (useEnglish) {
				if( !SplashScreenActivity.getCurrentLanguage().equalsIgnoreCase("en-US") ) {
					SplashScreenActivity.setAppLocale("en_Us", preferences);
					restartActivity();
				}
			}
			else {
				if( !SplashScreenActivity.getCurrentLanguage().equalsIgnoreCase( SplashScreenActivity.currentLanguage ) ) {
					SplashScreenActivity.setAppLocale(SplashScreenActivity.currentLanguage, preferences);
					restartActivity();
				}
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// Returns true even after an exception, so the new checkbox value is always saved.
		return true;
	}
}
