package com.allalix.moves.ui.phone;

import android.os.Bundle;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.allalix.moves.R;
import com.allalix.moves.util.ResourceUtils;

public class AcknowledgmentsActivity extends SimpleWebViewActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The page is local. The template must have exactly one %s for the license text, and any
		// other % must be written as %%. Newlines become <br/> so line breaks survive in HTML.
		webView.getSettings().setJavaScriptEnabled(false);
		String template = ResourceUtils.readRawResource(this, R.raw.acknowledgments);
		String licenseHtml = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this).replace("\n", "<br/>");
		loadHtml(String.format(template, licenseHtml));
	}
}
