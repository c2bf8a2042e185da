package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.allalix.moves.R;

/**
 * The terms of use web page, opened by moves://terms links.
 */
public class TermsOfUseActivity extends SimpleWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.m_activity_title_terms);
		// started without data; after recreation the web view restores its own history
		if (savedInstanceState == null) {
			loadUrl(getString(R.string.m_url_terms));
		}
	}
}
