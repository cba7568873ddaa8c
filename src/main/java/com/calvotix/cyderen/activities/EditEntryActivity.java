/*
 * Form for one vocabulary entry. onCreate wires up the fields and the phonetic keyboard. A
 * non-zero ENTRY_ID then loads an existing entry; otherwise DICTIONARY_ID is remembered for a new
 * one. save checks the fields, creates or updates the entry, rebuilds its usages from the text box
 * one line at a time, and returns RESULT_OK. A null entry field is what makes save create instead
 * of update, so it must stay null in create mode.
 */
package com.calvotix.cyderen.activities;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.calvotix.cyderen.CyderenApplication;
import com.calvotix.cyderen.R;

import app.calendar.DatabaseHelper;
import app.cyderen.listeners.EditEntryKeyboardListener;
import app.util.DeckImportUtils;
import app.vocabulary.Entry;
import app.vocabulary.LearningStage;

/**
 * Edits the entry given by ENTRY_ID, or creates one in the dictionary given by DICTIONARY_ID. The
 * transcription field is typed on a custom keyboard of phonetic symbols.
 */
public class EditEntryActivity extends ThemedActivity {

	public DatabaseHelper database;
	public Entry entry;
	/**
	 * Read only when entry is null, that is, in create mode.
	 */
	public long dictionaryId;

	public EditText wordEditText;
	public EditText transcriptionEditText;
	public EditText definitionEditText;
	public EditText usagesEditText;
	public Button saveButton;
	public KeyboardView keyboardView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		database = CyderenApplication.database;

		setContentView(R.layout.edit_entry);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		wordEditText = (EditText) findViewById(R.id.wordEditText);
		transcriptionEditText = (EditText) findViewById(R.id.transcriptionEditText);
		definitionEditText = (EditText) findViewById(R.id.definitionEditText);
		usagesEditText = (EditText) findViewById(R.id.usagesEditText);
		saveButton = (Button) findViewById(R.id.saveButton);
		keyboardView = (KeyboardView) findViewById(R.id.keyboardView);

		keyboardView.setKeyboard(new Keyboard(this, R.xml.transcription_keyboard));
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(new EditEntryKeyboardListener(this));

		// The system keyboard never opens for the transcription field; the custom one does.
		transcriptionEditText.setShowSoftInputOnFocus(false);
		// Focus shows the custom keyboard and losing focus hides it. The click listener below
		// covers taps on a field that already has focus, where no focus change fires.
		transcriptionEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showCustomKeyboard(v);
				} else {
					hideCustomKeyboard();
				}
			}
		});
		transcriptionEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCustomKeyboard(v);
			}
		});

		// 0 is the default when the extra is missing, so it selects create mode.
		long entryId = getIntent().getLongExtra("ENTRY_ID", 0);
		if (entryId != 0) {
			setTitle(R.string.editEntryTitle);
			entry = database.getEntry(entryId);
			wordEditText.setText(entry.word);
			transcriptionEditText.setText(entry.getTranscription());
			definitionEditText.setText(entry.definition);
			// save parses this box back line by line on the — separator.
			usagesEditText.setText(DeckImportUtils.getCardsAsString(entry.entryId, database));
			// Puts the cursor after the last character of the word instead of at the start.
			wordEditText.setSelection(wordEditText.getText().length());
		} else {
			setTitle(R.string.createEntryTitle);
			// A missing extra leaves 0, which createEntry receives unchanged.
			dictionaryId = getIntent().getLongExtra("DICTIONARY_ID", 0);
		}

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	/**
	 * An empty word or definition blocks saving and shows a field error. Usage lines that do not
	 * split into exactly two parts on "—" are skipped, as on import.
	 */
	public void save() {
		String word = wordEditText.getText().toString();
		String transcription = transcriptionEditText.getText().toString();
		String definition = definitionEditText.getText().toString();

		// Both checks run before the return, so each empty field shows its own error at once.
		boolean cancel = false;
		if (TextUtils.isEmpty(word)) {
			wordEditText.setError(getString(R.string.emptyWord));
			cancel = true;
		}
		if (TextUtils.isEmpty(definition)) {
			definitionEditText.setError(getString(R.string.emptyDefinition));
			cancel = true;
		}
		if (cancel) {
			return;
		}

		long entryId;
		if (entry == null) {
			// A new entry always starts in the WAITING stage.
			entryId = database.createEntry(dictionaryId, word, definition, transcription, LearningStage.WAITING);
		} else {
			entry.word = word;
			entry.definition = definition;
			entry.setTranscription(transcription);
			database.updateEntry(entry);
			entryId = entry.entryId;
			// The old usages are deleted and then recreated from the box below, so any save
			// replaces the whole set.
			database.getWritableDatabase().delete("usages", "entryId=?", new String[]{String.valueOf(entryId)});
		}
		// An empty box splits into one empty line, which gives a single part and so creates no
		// usage.
		for (String line : usagesEditText.getText().toString().split("\n")) {
			// The spaces around the dash are kept: "cat — кошка" gives "cat " and " кошка".
			// "a—b—c" gives 3 parts and "cat—" gives 1 (trailing empty strings are dropped), so
			// both are skipped.
			String[] parts = line.split("—");
			if (parts.length == 2) {
				database.createUsage(entryId, parts[0], parts[1]);
			}
		}

		// RESULT_OK is set only after a save. Home and back finish without a result.
		setResult(RESULT_OK);
		finish();
	}

	public void showCustomKeyboard(View v) {
		keyboardView.setVisibility(View.VISIBLE);
		keyboardView.setEnabled(true);
		// Hiding the system keyboard needs a window token from a view, so that step is skipped
		// when no view is given.
		if (v != null) {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void hideCustomKeyboard() {
		// GONE takes the keyboard out of the layout, so the form gets its space back.
		keyboardView.setVisibility(View.GONE);
		keyboardView.setEnabled(false);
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
}
