/*
 * A dialog whose only content is a ProgressBar, styled by the given style resource.
 */
package com.taltator.flitrack.vts.widgets;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

/** A progress spinner that blocks the screen while a request runs. */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int styleRes) {
        super(context, styleRes);
        setContentView(new ProgressBar(context));
        // The back button can't dismiss it, so the caller must.
        setCancelable(false);
    }
}
