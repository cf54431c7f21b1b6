/*
 * Gives fragments the same helpers as BaseActivity, handing progress, messages, network checks,
 * the API and toolbar text to the host activity. The context is captured in onAttach and never
 * cleared in this class, so every helper that goes through host() needs the fragment to be
 * attached. The host must be a BaseActivity, because host() casts the context to it.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taltator.flitrack.vts.base.BaseView;
import com.taltator.flitrack.vts.extra.AppPrefs;
import com.taltator.flitrack.vts.network.ApiService;

/**
 * The app's fragments: the host's context, the session, the server, the progress and the
 * messages, the host's toolbar. Several screens call one member under different names; each such
 * name delegates to one body.
 */
public abstract class BaseFragment extends Fragment implements BaseView {

    /** The host activity. */
    protected Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public Context getFragmentContext() {
        return context;
    }

    public Context getMContext() {
        return getFragmentContext();
    }

    public Context getMyContext() {
        return getFragmentContext();
    }

    public Context getHostContext() {
        return getFragmentContext();
    }

    public Context getActivityContext() {
        return getFragmentContext();
    }

    /**
     * Uses the stored context directly rather than host(), so it needs only an attach, not a
     * BaseActivity host.
     */
    public AppPrefs getHelper() {
        return AppPrefs.getInstance(context);
    }

    public AppPrefs getPreferenceHelper() {
        return getHelper();
    }

    /**
     * Each call gets a new service through the host's getApiService.
     */
    public ApiService getApiService() {
        return host().getApiService();
    }

    public ApiService apiService() {
        return getApiService();
    }

    @Override
    public void showProgress(boolean show) {
        // The progress dialog belongs to the host, so all fragments of one activity share it.
        host().showProgress(show);
    }

    public void showProgress() {
        showProgress(true);
    }

    public void hideProgress() {
        showProgress(false);
    }

    public void setLoading(boolean loading) {
        showProgress(loading);
    }

    public void showMessage(String message) {
        host().showMessage(message);
    }

    public void showError(String message) {
        showMessage(message);
    }

    public void showError() {
        showErrorMessage();
    }

    @Override
    public void showErrorMessage() {
        host().showErrorMessage();
    }

    public boolean isNetworkAvailable() {
        return host().isNetworkAvailable();
    }

    public boolean isInternetAvailable() {
        return isNetworkAvailable();
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public void showNoInternet() {
        host().showNoInternet();
    }

    public void showNoNetwork() {
        showNoInternet();
    }

    public void showNoInternetDialog() {
        showNoInternet();
    }

    public void showNetworkError() {
        showNoInternet();
    }

    public void showNoInternetMessage() {
        showNoInternet();
    }

    /** The activity showing this fragment: the app's screens are all BaseActivity. */
    private BaseActivity host() {
        // A host of any other type makes this cast throw a ClassCastException.
        return (BaseActivity) context;
    }

    public void setTitle(String title) {
        // Toolbar text goes to the host's action bar, which the host must already have set up.
        host().setToolbarTitle(title);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setToolbarSubTitle(String subtitle) {
        host().setToolbarSubtitle(subtitle);
    }

    public void setDateText(String text) {
        setToolbarSubTitle(text);
    }
}
