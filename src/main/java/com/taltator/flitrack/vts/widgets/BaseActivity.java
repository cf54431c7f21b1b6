/*
 * Gives each subclass one set of helpers over preferences, the API, a loading dialog, message
 * dialogs, network checks and the toolbar. The toolbar members need an action bar, so a screen
 * calls initViews() after setContentView() and before it sets titles. Every message and error
 * helper ends in one AlertDialog with an OK button, and every progress helper goes through
 * showProgress.
 */
package com.taltator.flitrack.vts.widgets;

import android.content.Context;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.base.BaseView;
import com.taltator.flitrack.vts.extra.AppPrefs;
import com.taltator.flitrack.vts.extra.NetworkUtils;
import com.taltator.flitrack.vts.network.ApiService;
import com.taltator.flitrack.vts.network.MyRetrofit;

/**
 * The app's activities: the session, the server, the progress and the messages, the toolbar.
 * Several screens call one member under different names; each such name delegates to one body.
 */
public abstract class BaseActivity extends AppCompatActivity implements BaseView {

    /**
     * Created on the first show and reused afterwards, so repeated showProgress(true) calls share
     * one dialog.
     */
    private LoadingDialog loadingDialog;

    /**
     * Fetches the AppPrefs instance on every call; nothing is cached here.
     */
    public AppPrefs getHelper() {
        return AppPrefs.getInstance(this);
    }

    public AppPrefs getSessionHelper() {
        return getHelper();
    }

    public AppPrefs getAppPrefs() {
        return getHelper();
    }

    /**
     * Retrofit's create() builds a fresh ApiService proxy on every call.
     */
    public ApiService getApiService() {
        return MyRetrofit.getInstance(this).create(ApiService.class);
    }

    public ApiService apiService() {
        return getApiService();
    }

    @Override
    public void showProgress(boolean show) {
        // Hiding before any show does nothing, because no dialog exists yet.
        if (show) {
            if (loadingDialog == null) loadingDialog = new LoadingDialog(this, R.style.CustomDialogTheme);
            loadingDialog.show();
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showLoader(boolean show) {
        showProgress(show);
    }

    public void showProgressDialog(boolean show) {
        showProgress(show);
    }

    public void showLoading() {
        showProgress(true);
    }

    public void hideLoading() {
        showProgress(false);
    }

    public void showMessage(String message) {
        // The OK button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public void showError(String message) {
        showMessage(message);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showErrorMessage() {
        showMessage(getString(R.string.oops_something_wrong_server));
    }

    public void showServerError() {
        showErrorMessage();
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isOnline(this);
    }

    public boolean isInternetAvailable() {
        return isNetworkAvailable();
    }

    public void showNoInternet() {
        showMessage(getString(R.string.no_internet));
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

    public void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void setupToolbar() {
        initToolbar();
    }

    public void showBackButton() {
        // Without an action bar, from the theme or from initToolbar(), getSupportActionBar() is
        // null and this throws a NullPointerException.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public void enableBackNavigation() {
        showBackButton();
    }

    public void enableHomeAsUp() {
        showBackButton();
    }

    public void setToolbarTitle(String title) {
        // Has the same action-bar requirement as showBackButton, so a title set before initViews()
        // fails.
        getSupportActionBar().setTitle(title);
    }

    public void setToolbarSubtitle(String subtitle) {
        getSupportActionBar().setSubtitle(subtitle);
    }

    public void setSubtitle(String subtitle) {
        setToolbarSubtitle(subtitle);
    }

    public void setVehicleTitle(String title) {
        setToolbarTitle(title);
    }

    public void updateTitle(String title) {
        setToolbarTitle(title);
    }

    public Context getActivityContext() {
        return this;
    }

    public Context activityContext() {
        return getActivityContext();
    }

    /** The screen's toolbar, with back navigation; set up here unless the screen did it already. */
    public void initViews() {
        // setSupportActionBar throws when the theme already supplies an action bar, hence the null
        // check.
        if (getSupportActionBar() == null) initToolbar();
        enableBackNavigation();
    }

    /** The toolbar's navigation button leaves the screen. */
    public void initListeners() {
        // Needs a view with the id toolbar in the layout. Its navigation button then does the same
        // as the home item below.
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow arrives as android.R.id.home. It is consumed here, so the framework does
        // nothing further with it.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
