package com.taltator.flitrack.vts.extra;

import android.view.View;
import android.widget.EditText;

import com.google.android.material.snackbar.Snackbar;

/** Date, text and field helpers of the screens. */
public class DateUtils2 {

    /** The languages the app has texts in. */
    private static final String[] SUPPORTED_LANGUAGES = {"en"};

    /** False, with the message on the field and under the anchor, when the field is empty. */
    public static boolean validateField(EditText field, String message, View anchor) {
        if (field.getText() == null || field.getText().toString().trim().isEmpty()) {
            field.setError(message);
            field.requestFocus();
            Snackbar.make(anchor, message, Snackbar.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    public static boolean isSupportedLanguage(String language) {
        for (String supported : SUPPORTED_LANGUAGES) {
            if (supported.equalsIgnoreCase(language)) return true;
        }
        return false;
    }
}
