/*
 * Shows a support contact screen whose logo, name, mail address and phone number all come from
 * getHelper(). onCreate sets the layout, fills the contact rows once, then routes clicks on the
 * mail, phone, logo and close views to onClick. There, a mail click opens a compose screen, a
 * phone click opens the dialer, and the logo toggles a full-screen image panel. Every view lookup
 * goes through findCachedView, so each view is searched for only once per activity instance.
 */
package com.taltator.flitrack.vts.main;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Group;

import com.taltator.eagleeyetrackingsolutions.vts.R;
import com.taltator.flitrack.vts.extra.AppPrefs;
import com.taltator.flitrack.vts.extra.ImageHelper;
import com.taltator.flitrack.vts.widgets.BaseActivity;

import java.util.HashMap;

/**
 * Acts as its own click listener, so every registered view reaches the single onClick switch.
 */
public final class SupportNormalUserActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Maps a boxed view id to the View found for it; it stays null until the first findCachedView
     * call creates it.
     */
    private HashMap viewCache;

    // Shows the mail and phone rows only for the contact details that are set
    private final void setupContactViews() {
        // The same logo is loaded again at full size when the profile image is tapped.
        ImageHelper.Companion.loadImage(this, (AppCompatImageView) findCachedView(R.id.ivSupportPersonProfile), this.getHelper().getSupportLogo());
        TextView textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportPersonName);
        textView.setText(this.getHelper().getSupportName());
        if (this.getHelper().getSupportCall().length() > 1 && this.getHelper().getSupportMail().length() > 1) {
            Group group = (Group) this.findCachedView(R.id.groupMobile);
            group.setVisibility(View.VISIBLE);
            group = (Group) this.findCachedView(R.id.groupMail);
            group.setVisibility(View.VISIBLE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportEmail);
            textView.setVisibility(View.VISIBLE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMobile);
            textView.setVisibility(View.VISIBLE);
        } else if (this.getHelper().getSupportCall().length() <= 1 && this.getHelper().getSupportMail().length() > 1) {
            Group group = (Group) this.findCachedView(R.id.groupMobile);
            group.setVisibility(View.GONE);
            group = (Group) this.findCachedView(R.id.groupMail);
            group.setVisibility(View.VISIBLE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportEmail);
            textView.setVisibility(View.VISIBLE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMobile);
            textView.setVisibility(View.GONE);
        } else if (this.getHelper().getSupportCall().length() > 1 && this.getHelper().getSupportMail().length() <= 1) {
            Group group = (Group) this.findCachedView(R.id.groupMobile);
            group.setVisibility(View.VISIBLE);
            group = (Group) this.findCachedView(R.id.groupMail);
            group.setVisibility(View.GONE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportEmail);
            textView.setVisibility(View.GONE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMobile);
            textView.setVisibility(View.VISIBLE);
        } else {
            Group group = (Group) this.findCachedView(R.id.groupMobile);
            group.setVisibility(View.GONE);
            group = (Group) this.findCachedView(R.id.groupMail);
            group.setVisibility(View.GONE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportEmail);
            textView.setVisibility(View.GONE);
            textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMobile);
            textView.setVisibility(View.GONE);
        }
        // Both value texts are filled in whichever branch ran, so a hidden row still holds its
        // text.
        textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMailValue);
        textView.setText(this.getHelper().getSupportMail());
        textView = (AppCompatTextView) this.findCachedView(R.id.tvSupportMobileValue);
        textView.setText(this.getHelper().getSupportCall());
    }

    // Looks a view up by id once and caches it
    public View findCachedView(int id) {
        // Lazy creation means the map costs nothing until a view is first requested.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<Object, Object>();
        }
        // A null result from findViewById is also stored, but get then returns null again, so a
        // missing id is searched on every call.
        View v = (View) this.viewCache.get(id);
        if (v == null) {
            v = this.findViewById(id);
            this.viewCache.put(id, v);
        }
        return v;
    }

    @Override
    public void onClick(View view) {
        // Only the six views registered in onCreate send clicks here; any other id falls to the
        // empty default.
        switch (view.getId()) {
            case R.id.ivClose:

                ProgressBar progressBar = (ProgressBar) this.findCachedView(R.id.imageProgress);
                // Closing hides both the spinner and the full-screen panel.
                progressBar.setVisibility(View.GONE);
                FrameLayout frameLayout = (FrameLayout) this.findCachedView(R.id.panelImageFullScreen);
                frameLayout.setVisibility(View.GONE);
                break;

            case R.id.ivSupportPersonProfile:
                progressBar = (ProgressBar) this.findCachedView(R.id.imageProgress);
                // The panel and spinner are shown before the load starts so the
                // spinner is on screen while the image arrives.
                progressBar.setVisibility(View.VISIBLE);
                frameLayout = (FrameLayout) this.findCachedView(R.id.panelImageFullScreen);
                frameLayout.setVisibility(View.VISIBLE);
                ImageHelper.Companion.loadImageWithProgress(this, (AppCompatImageView) this.findCachedView(R.id.ivFullScreen), (ProgressBar) this.findCachedView(R.id.imageProgress), this.getHelper().getSupportLogo());
                break;


            // Tapping either the label or the row area sends the same mail action.
            case R.id.tvSupportEmail:
            case R.id.viewMailClick:
                Intent intent = new Intent("android.intent.action.SENDTO");
                intent.setType("text/plain");
                intent.setData(Uri.parse("mailto:" + this.getHelper().getSupportMail()));
                // The mail app is started in a separate task rather than on top of this activity's
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                this.startActivity(intent);
                break;

            case R.id.tvSupportMobile:
            case R.id.viewMobileClick:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Uri uri = Uri.parse("tel:" + this.getHelper().getSupportCall());
                this.startActivity(new Intent("android.intent.action.DIAL", uri));
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupContactViews and the listener setup below, because
        // they look their views up in it.
        this.setContentView(R.layout.lay_support_reseller_and_below);
        this.setupToolbar();
        this.enableBackNavigation();
        this.setupContactViews();
        this.setToolbarTitle(this.getResources().getString(R.string.contact_support));
        // Listeners are attached after the contact rows are configured, so a hidden row keeps its
        // listener but cannot be tapped while it is GONE.
        this.findCachedView(R.id.tvSupportEmail).setOnClickListener(this);
        this.findCachedView(R.id.viewMailClick).setOnClickListener(this);
        this.findCachedView(R.id.tvSupportMobile).setOnClickListener(this);
        this.findCachedView(R.id.viewMobileClick).setOnClickListener(this);
        this.findCachedView(R.id.ivSupportPersonProfile).setOnClickListener(this);
        this.findCachedView(R.id.ivClose).setOnClickListener(this);
    }
}
