package com.zensavia.readingclub.utils;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input rules for edit boxes.
 */
public class EditTextUtil {

	/**
	 * Makes the box take a price: digits with at most two decimals. A leading point becomes "0."
	 * and a leading zero is followed only by a point.
	 */
	public static void setPricePoint(final EditText editText) {
		editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				int point = text.indexOf('.');
				if (point >= 0 && text.length() - point - 1 > 2) {
					s.delete(point + 3, s.length());
				} else if (point == 0) {
					s.insert(0, "0");
				} else if (text.startsWith("0") && text.length() > 1 && text.charAt(1) != '.') {
					s.delete(0, 1);
				}
			}
		});
	}
}
