/*
 * Shows the support name, mail address and phone number kept in the app's helper, under an intro
 * text that depends on whether the caller is a sub-user. A tap on the mail or phone hands the
 * address or number to another app.
 */
package com.taltator.flitrack.vts.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.taltator.eagleeyetrackingsolutions.vts.R
import com.taltator.flitrack.vts.extra.ExtraKeys
import com.taltator.flitrack.vts.widgets.BaseActivity

/**
 * The support contact for administrators: the support name, mail and phone; a tap on the mail or
 * the phone opens the mail app or the dialer. A sub-user (ExtraKeys.IS_SUB_USER) is pointed at
 * the administrator.
 */
class SupportContactActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_support_contact)
        initViews()
        setToolbarTitle(getString(R.string.contact_support))
        val subUser = intent.getBooleanExtra(ExtraKeys.IS_SUB_USER, false)
        // Without the IS_SUB_USER extra the default false picks the administrator's intro.
        findViewById<TextView>(R.id.tvSupportIntro).setText(if (subUser) R.string.support_intro_sub_user else R.string.support_intro)
        findViewById<TextView>(R.id.tvSupportName).text = helper.supportName
        findViewById<TextView>(R.id.tvSupportMail).apply {
            text = helper.supportMail
            // ACTION_SENDTO with a mailto URI is answered by mail apps. The address is read again
            // from the helper when tapped.
            setOnClickListener { startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + helper.supportMail))) }
        }
        findViewById<TextView>(R.id.tvSupportCall).apply {
            text = helper.supportCall
            // The phone line is hidden when no number is stored, so it cannot be tapped to dial an
            // empty tel URI.
            visibility = if (helper.supportCall.isEmpty()) View.GONE else View.VISIBLE
            setOnClickListener { startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + helper.supportCall))) }
        }
    }
}
