/*
 * Gives each request a default handling. onNext hides the progress and passes the answer down from
 * onNext to onSuccess to onResponse, so a subclass overrides the level it needs, and overriding
 * onSuccess means onResponse is no longer reached. An error hides the progress and shows the
 * general message; subscription and completion do nothing.
 */
package com.taltator.flitrack.vts.base;

import androidx.annotation.Nullable;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Observes one server request for a screen: the screen's progress is hidden when the answer or
 * the error comes, and an error is reported on the screen. Subclasses take the answer in onNext,
 * onSuccess or onResponse, whichever they override.
 */
public class BaseObserver<T> implements Observer<T> {

    private final BaseView baseView;

    public BaseObserver(BaseView baseView) {
        this.baseView = baseView;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(@Nullable T response) {
        baseView.showProgress(false);
        onSuccess(response);
    }

    public void onSuccess(@Nullable T data) {
        onResponse(data);
    }

    public void onResponse(@Nullable T response) {
    }

    @Override
    public void onError(Throwable t) {
        t.printStackTrace();
        baseView.showProgress(false);
        baseView.showErrorMessage();
    }

    @Override
    public void onComplete() {
    }
}
