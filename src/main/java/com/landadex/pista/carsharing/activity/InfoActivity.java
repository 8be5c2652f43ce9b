/*
 * Shows the app's name and installed version, and turns the privacy label into a link when a
 * privacy document path is set. The name comes from the context app held by AppStateManager and
 * the version from the package manager. The link opens the path with an ACTION_VIEW intent.
 */
package com.landadex.pista.carsharing.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;

public class InfoActivity extends BaseActivity {
	
    @Override
    protected String getScreenName() {
        return "info";
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		TextView releaseView = (TextView) findViewById(R.id.txt_release);
		String releaseText;
		String appName;
		try {
			appName = AppStateManager.getInstance(this).loadContextApp().getAppName();
			// Falls back to the app_name resource when the context app has no name.
			appName = appName != null ? appName : getString(R.string.app_name);
			// Name, versionName and versionCode joined by single spaces; if the package lookup
			// fails, the view keeps its layout text.
			releaseText = appName+" "+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName+" "+ getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			releaseView.setText(releaseText);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		TextView txtPrivacy = (TextView) findViewById(R.id.register_privacy_info);
		final AppStateManager appState = AppStateManager.getInstance(this);
		// With a null or empty path the label stays plain, unclickable and not underlined; the
		// path is read again at click time.
		if (appState.loadContextApp().getPrivacyDocumentPath() != null && appState.loadContextApp().getPrivacyDocumentPath().length() > 0) {
			txtPrivacy.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(appState.loadContextApp().getPrivacyDocumentPath()));
					startActivity(intent);
				}
			});
			txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				res = true;
				break;
			default:
				res = super.onOptionsItemSelected(item);
				break;
		}
		return res;
	}

	/**
	 * Takes a View, so it can act as a click handler; it does not replace the no-argument back
	 * handling.
	 */
	public void onBackPressed(View view) {
		finish();
	}

}
