/*
 * Collects a four-character code in four single-character fields. Each field has a watcher that
 * moves focus to the next field once it holds one character. A delete key in an empty field moves
 * focus back one field. A four-character text that lands in any field is split across all four
 * fields by pasteOtp.
 */
package com.example.securonapp;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

public class OneTimePasswordActivity extends AppCompatActivity {
	EditText first;
	EditText second;
	EditText third;
	EditText fourth;
	MaterialButton resendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_one_time_password);

		initializeElements();
		setListeners();

		// Starts input in the first field, so the forward focus chain set up by the watchers
		// begins there.
		first.requestFocus();
	}

	private void initializeElements() {
		resendButton = findViewById(R.id.resend_button);
		first = findViewById(R.id.first);
		second = findViewById(R.id.second);
		third = findViewById(R.id.third);
		fourth = findViewById(R.id.fourth);
	}

	private void setListeners() {
		first.addTextChangedListener(new OTPTextWatcher(first, second));
		second.addTextChangedListener(new OTPTextWatcher(second, third));
		third.addTextChangedListener(new OTPTextWatcher(third, fourth));
		fourth.addTextChangedListener(new OTPTextWatcher(fourth, null));

		// Returning false leaves the delete key to the field's own handling. The focus only moves
		// back when this field is already empty, so the next delete clears the previous field.
		second.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (second.getText().toString().isEmpty()) {
					first.requestFocus();
				}
			}
			return false;
		});

		third.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (third.getText().toString().isEmpty()) {
					second.requestFocus();
				}
			}
			return false;
		});

		fourth.setOnKeyListener((v, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_DEL) {
				if (fourth.getText().toString().isEmpty()) {
					third.requestFocus();
				}
			}
			return false;
		});
	}

	/**
	 * Any length other than four is ignored. Each setText fires that field's watcher with length
	 * 1, so focus moves first→second→third→fourth and ends on the fourth field. If "1234" lands in
	 * the third field, that field ends up holding "3".
	 */
	private void pasteOtp(String otp) {
		if (otp.length() == 4) {
			first.setText(String.valueOf(otp.charAt(0)));
			second.setText(String.valueOf(otp.charAt(1)));
			third.setText(String.valueOf(otp.charAt(2)));
			fourth.setText(String.valueOf(otp.charAt(3)));
		}
	}

	/**
	 * One watcher per field, paired with the field that should receive focus next; the fourth
	 * field is paired with null.
	 */
	private class OTPTextWatcher implements TextWatcher {
		private EditText currentEditText;
		private EditText nextEditText;

		OTPTextWatcher(EditText currentEditText, EditText nextEditText) {
			this.currentEditText = currentEditText;
			this.nextEditText = nextEditText;
		}

		@Override
		public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

		}

		@Override
		public void afterTextChanged(Editable editable) {
			// A whole code pasted into a field is spread over the four fields.
			if (editable.length() == 4) {
				pasteOtp(editable.toString());
			}
			// For the fourth field nextEditText is null, so a single character there leaves focus
			// where it is.
			if (editable.length() == 1) {
				if (nextEditText != null) {
					nextEditText.requestFocus();
				}
			}
		}
	}
}
