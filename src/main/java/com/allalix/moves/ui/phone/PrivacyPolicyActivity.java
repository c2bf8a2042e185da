package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.allalix.moves.R;

/**
 * The privacy policy web page, opened by moves://privacy links.
 */
public class PrivacyPolicyActivity extends SimpleWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.m_activity_title_privacy);
		// started without data; after recreation the web view restores its own history
		if (savedInstanceState == null) {
			loadUrl(getString(R.string.m_url_privacy));
		}
	}
}
