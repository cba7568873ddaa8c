/*
 * Creates a dictionary or edits the one whose id arrives in the DICTIONARY_ID extra, with 0
 * meaning a new one. The form has name and description fields and a language spinner listing the
 * supported locales by display name. Save requires a non-empty name, then creates or updates the
 * dictionary through the shared DatabaseHelper and finishes with RESULT_OK. While the screen is
 * resumed, a receiver for the app's locale-change broadcast rebuilds the spinner.
 */
package com.calvotix.cyderen.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import com.google.common.collect.Lists;

import app.calendar.DatabaseHelper;
import app.calendar.LocaleDisplayNameFunction;
import app.calendar.LocaleUtils;
import app.vocabulary.Dictionary;

public class EditDictionaryActivity extends ThemedActivity {
	
	/**
	 * Default for the id extra; 0 selects create mode.
	 */
	public static final int defaultId = 0;
	
	public DatabaseHelper database;
	
	public Dictionary dictionary;

    public ArrayAdapter<String> languageAdapter;
    public Spinner languageSpinner;

    public BroadcastReceiver localeReceiver = null;

    public final void loadLanguages() {
        // Lists.transform gives a lazy view, so display names are computed when the adapter reads
        // them. Spinner positions serve as indexes into LocaleUtils.getSupportedLocales() on load
        // and save, so both lists must keep the same order.
        languageAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, Lists.transform(LocaleUtils.supportedLocales, new LocaleDisplayNameFunction()));
        languageSpinner.setAdapter(languageAdapter);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = CyderenApplication.database;
		
		setContentView(R.layout.edit_dictionary);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent intent = getIntent();
		long dictionaryId = intent.getLongExtra("DICTIONARY_ID", defaultId);
		final EditText nameEditText = (EditText)findViewById(R.id.nameEditText);
		final EditText descriptionEditText = (EditText)findViewById(R.id.descriptionEditText);
        languageSpinner = (Spinner)findViewById(R.id.languageSpinner);

        loadLanguages();

		// Edit mode fills the fields from the stored dictionary and puts each cursor at the end of
		// its text.
		if (dictionaryId != defaultId) {
			dictionary = database.getDictionary(dictionaryId);
			nameEditText.setText(dictionary.name);
			descriptionEditText.setText(dictionary.description);
            if (dictionary.locale != null) {
                // Without a stored locale the spinner stays on its first item, and that locale is
                // saved unless the user changes it.
                languageSpinner.setSelection(LocaleUtils.getSupportedLocales().indexOf(dictionary.locale));
            }
			nameEditText.setSelection(nameEditText.getText().length());
			descriptionEditText.setSelection(descriptionEditText.getText().length());
		} else {
			setTitle(R.string.createDictionaryTitle);
		}
		
		findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View buttonSave) {
				String name = nameEditText.getText().toString();
				String description = descriptionEditText.getText().toString();

				boolean cancel = false;

				// An empty name shows an error on the field and keeps the screen open; the
				// description may be empty.
				if (TextUtils.isEmpty(name)) {
					nameEditText.setError(getString(R.string.emptyDictionaryName));
					cancel = true;
				}
				
				if (!cancel) {
					if (dictionary == null) {
						database.createDictionary(name, description, null,
                                LocaleUtils.getSupportedLocales().get(languageSpinner.getSelectedItemPosition()), false);
					} else {
						// Edit mode changes the loaded object in place and then writes it back.
						dictionary.name = name;
						dictionary.description = description;
                        dictionary.locale = LocaleUtils.getSupportedLocales().get(languageSpinner.getSelectedItemPosition());
						database.updateDictionary(dictionary);
					}
					
					// RESULT_OK is set only after a save; leaving through home or back sets no
					// result.
					setResult(RESULT_OK);
					finish();
				}
			}
		});
		
		descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
               switch (actionId) {
               // The IME "previous" action moves focus back to the name field; other actions
               // return false so default handling runs.
               case EditorInfo.IME_ACTION_PREVIOUS:
                  nameEditText.requestFocus();
                  return true;
               }
               return false;
            }
        });
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is active only while the screen
        // is in the foreground.
        unregisterReceiver(localeReceiver);
        localeReceiver = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the language list on a locale-change broadcast so the names follow the new
        // locale, keeping the chosen language.
        localeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int selected = languageSpinner.getSelectedItemPosition();
                loadLanguages();
                languageSpinner.setSelection(selected);
            }
        };
        // Listens only for the app's own locale-change action.
        registerReceiver(localeReceiver, new IntentFilter("com.calvotix.cyderen.LOCALE_CHANGED"));
    }
}
