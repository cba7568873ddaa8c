/*
 * Applies the theme named by the "theme" preference, defaulting to the light theme, before
 * super.onCreate, so subclass views inflate with it.
 */
package com.calvotix.cyderen.activities;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.calvotix.cyderen.R;

abstract public class ThemedActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		String theme = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("theme",
						"CyderenTheme.Light");
		// Any other stored value leaves the theme unchanged.
		if (theme.equals("CyderenTheme")) {
			setTheme(R.style.CyderenTheme);
		} else if (theme.equals("CyderenTheme.Light")) {
			setTheme(R.style.CyderenTheme_Light);
		}
		super.onCreate(savedInstanceState);
	}
}
