/*
 * Feeds key codes from a custom KeyboardView into whichever EditText has focus in
 * EditEntryActivity. onKey maps the cancel code to hiding the keyboard. Four numeric codes move
 * the cursor or the focus, the delete code removes the character before the cursor, and any other
 * code inserts that character at the cursor. The other callbacks are empty.
 */
package app.cyderen.listeners;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calvotix.cyderen.activities.EditEntryActivity;

public class EditEntryKeyboardListener implements KeyboardView.OnKeyboardActionListener {

	public final EditEntryActivity activity;

	public EditEntryKeyboardListener(EditEntryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onKey(int primaryCode, int[] keyCodes) {
		View focusCurrent = activity.getWindow().getCurrentFocus();
		// The class is compared exactly, so subclasses of EditText ignore the keyboard, and keys
		// do nothing when no view has focus.
		if (focusCurrent == null || focusCurrent.getClass() != EditText.class)
			return;
		EditText edittext = (EditText) focusCurrent;
		Editable editable = edittext.getText();
		// Only the selection start is used, so with a range selected a typed character is inserted
		// at its start and the range stays in place.
		int start = edittext.getSelectionStart();

		if (primaryCode == Keyboard.KEYCODE_CANCEL) {
			activity.hideCustomKeyboard();
		} else if (primaryCode == 55002) { // Move cursor left
			if (start > 0) {
				edittext.setSelection(start - 1);
			}
		} else if (primaryCode == 55003) { // Move cursor right.
			if (start < edittext.length()) {
				edittext.setSelection(start + 1);
			}
		} else if (primaryCode == 55000) { // Move cursor to the previous edittext.
			View prev = edittext.focusSearch(View.FOCUS_BACKWARD);
			if (prev != null) {
				// After focus moves, showSoftInput is called on the newly focused view.
				prev.requestFocus();
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(prev, 0);
			}
		} else if (primaryCode == 55005) { // Move cursor to the next edittext.
			View next = edittext.focusSearch(View.FOCUS_FORWARD);
			if (next != null) {
				next.requestFocus();
				((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(next, 0);
			}
		} else if (primaryCode == Keyboard.KEYCODE_DELETE) {
			if (editable != null && start > 0) {
				// Removes the one character before the cursor; at position 0 nothing changes.
				editable.delete(start - 1, start);
			}
		} else {
			// The code is taken as a single char, so 97 inserts "a".
			String value = Character.toString((char) primaryCode);
			editable.insert(start, value); // Insert the character
		}
	}

	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeUp() {
	}
}
