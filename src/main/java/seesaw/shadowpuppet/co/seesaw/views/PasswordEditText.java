package seesaw.shadowpuppet.co.seesaw.views;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import seesaw.shadowpuppet.co.seesaw.R;

public class PasswordEditText extends AppCompatEditText {
	public PasswordEditText(Context context) {
		super(context);
		init();
	}

	@SuppressWarnings("UnusedDeclaration")
	public PasswordEditText(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		init();
	}

	private void init() {
		setHint(R.string.create_account_password_hint);
		setImeOptions(EditorInfo.IME_ACTION_DONE);
		setShowPassword(false);
	}

	/**
	 * Returns true if the EditText is showing its password as plain text, or
	 * false if it is currently hidden (the default).
	 */
	private boolean isShowingPassword() {
		int xmlVisibleState = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
		// The whole input type must equal this value. Any other class or flag bits count as
		// hidden, so only the value set by setShowPassword(true) reads as visible.
		return (getInputType() == xmlVisibleState);
	}

	/** Toggles the visibility of the password. */
	public void toggle(TextView toggleVisibilityButton) {
		// The selection is captured before the input type changes and put back afterwards, but
		// only when the field had focus.
		boolean wasFocused = isFocused();
		int previousSelectionStart = -1;
		int previousSelectionEnd = -1;

		if (wasFocused) {
			previousSelectionStart = getSelectionStart();
			previousSelectionEnd = getSelectionEnd();
		}

		setShowPassword(!isShowingPassword());

		// The button is optional. When given, its label names the action the next toggle will
		// perform.
		if (toggleVisibilityButton != null) {
			toggleVisibilityButton.setText(isShowingPassword() ? R.string.create_account_hide_password : R.string.create_account_show_password);
		}

		if (wasFocused && previousSelectionStart != -1 && previousSelectionEnd != -1) {
			super.setSelection(previousSelectionStart, previousSelectionEnd);
		}
	}

	/**
	 * Hide the password as plain text when showPassword is false (default),
	 * otherwise show it
	 */
	private void setShowPassword(boolean showPassword) {
		if (showPassword) {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		} else {
			setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
	}
}
