/*
 * TextWatcher that reformats the field after each edit: it strips non-digit characters and then
 * inserts spaces between digit groups, editing the Editable in place.
 */
package com.android.lang;

import android.text.Editable;
import android.text.TextWatcher;

public class PhoneNumberFilter implements TextWatcher {
    private String originalValue;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String value = s.toString();
        // Formatting runs only when the text differs from the last value recorded here, so a text
        // already seen is left alone.
        if (!value.equals(originalValue)) {
            originalValue = value;
            formatText(s);
        }
    }

    // Keeps only digits (plus the separating spaces at positions 4 and 8) and then inserts those spaces.
    private Editable formatText(Editable text) {
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                if (!(text.charAt(i) == ' ' && (i == 4 || i == 8))) {
                    text.delete(i, i + 1);
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
        // Example: "12a345678" loses the 'a' to become "12345678". The space at index 4 gives
        // "1234 5678", and the space at index 8 gives "1234 567 8".
        if (text.length() > 4 && text.charAt(4) != ' ') {
            text.insert(4, " ");
        }
        if (text.length() > 8 && text.charAt(8) != ' ') {
            text.insert(8, " ");
        }
        return text;
    }
}
