/*
 * A Material text field that installs BlockCharacterFilter as its input filter when it is built.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;
import com.taltator.flitrack.vts.main.BlockCharacterFilter;

/** A text field of the device forms that drops the characters the server refuses. */
public class PasswordEditText extends TextInputEditText {

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // setFilters replaces the whole filter list, so this filter is the only one, replacing any
        // set from the layout.
        setFilters(new InputFilter[]{BlockCharacterFilter.INSTANCE});
    }
}
