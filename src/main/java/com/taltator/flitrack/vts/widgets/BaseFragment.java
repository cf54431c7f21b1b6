package com.taltator.flitrack.vts.widgets;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.base.BaseView;
import com.taltator.flitrack.vts.extra.AppPrefs;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.flitrack.vts.network.ApiService;
import com.taltator.flitrack.vts.network.MyRetrofit;

/**
 * The app's fragments: the host's context, the session, the server, the progress and the
 * messages, the host's toolbar. Several screens call one member under different names; each such
 * name delegates to one body.
 */
public abstract class BaseFragment extends Fragment implements BaseView {

    /** The host activity. */
    protected Context context;
    private LoadingDialog loadingDialog;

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

    public AppPrefs getHelper() {
        return AppPrefs.getInstance(context);
    }

    public AppPrefs getPreferenceHelper() {
        return getHelper();
    }

    public ApiService getApiService() {
        return MyRetrofit.getInstance(context).create(ApiService.class);
    }

    public ApiService apiService() {
        return getApiService();
    }

    @Override
    public void showProgress(boolean show) {
        if (show) {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(context, R.style.CustomDialogTheme);
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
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
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void showError(String message) {
        showMessage(message);
    }

    public void showError() {
        showErrorMessage();
    }

    @Override
    public void showErrorMessage() {
        showMessage(context.getString(R.string.oops_something_wrong_server));
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isOnline(context);
    }

    public boolean isInternetAvailable() {
        return isNetworkAvailable();
    }

    public boolean isNetworkConnected() {
        return isNetworkAvailable();
    }

    public void showNoInternet() {
        showMessage(context.getString(R.string.no_internet));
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

    private ActionBar actionBar() {
        return ((AppCompatActivity) requireActivity()).getSupportActionBar();
    }

    public void setTitle(String title) {
        actionBar().setTitle(title);
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    public void setToolbarSubTitle(String subtitle) {
        actionBar().setSubtitle(subtitle);
    }

    public void setDateText(String text) {
        setToolbarSubTitle(text);
    }
}
