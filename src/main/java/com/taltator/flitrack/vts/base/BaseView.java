/*
 * Implemented by screens so that BaseObserver can hide their progress and report their errors.
 */
package com.taltator.flitrack.vts.base;

/** A screen that shows the progress and the errors of its server requests. */
public interface BaseView {
    void showProgress(boolean show);

    /** The general "something went wrong on the server" message. */
    void showErrorMessage();
}
