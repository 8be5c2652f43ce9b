/*
 * Loads the user's profile details and shows them in a list. onCreate creates the receiver once
 * and starts loadProfile, which shows a loading dialog and runs ProfileDetailTask with a pending
 * intent made from that receiver. On a response the receiver stores the ProfileDetail, sets a
 * ProfileAdapter on the list and toggles the empty-text view; on an error it shows a closable
 * alert. Both paths hide the loading dialog.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.ProfileAdapter;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.model.ProfileDetail;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.task.ProfileDetailTask;

public class SchedaProfiloActivity extends BaseActivity{
	
	/**
	 * Set by ProfileReceiver from the data extra; may be null, which the empty-text view then
	 * reflects.
	 */
	ProfileDetail profile; 
	ListView profileList;
	ProfileAdapter profileAdapter;
	/**
	 * Replaced on each loadProfile, so the receiver hides the dialog of the most recent load.
	 */
	LoadingDialogHelper loader;
	private ProfileDetailTask profileTask;
	private ProfileReceiver profileReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);	
		
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		profileList = (ListView) findViewById(R.id.profileExpandableListView);
		profileReceiver = new ProfileReceiver();
		this.loadProfile();
		
		
	}
	public void loadProfile() 
	{	
		loader = new LoadingDialogHelper(this);
		// The same receiver object is reused for each load, so one still registered from an
		// earlier load is unregistered before a new pending intent is made from it.
		if (profileReceiver.isRegistered()) {
			profileReceiver.unregister(this);
		}
		loader.showLoading();
		PendingIntent pendingIntent = profileReceiver
				.createPendingIntent(this);
		profileTask = new ProfileDetailTask(pendingIntent, this);
		profileTask.execute(pendingIntent);
	}
	@Override
	protected String getScreenName() {
		return "profile";
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	            // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        	finish();
	            return true;
	        default:	            
	            return super.onOptionsItemSelected(item);
	    }
	}	
	
	/**
	 * Takes a View, so it is a click handler and not an override of onBackPressed(); the system
	 * back key keeps its default behaviour.
	 */
	public void onBackPressed(View view){
		finish();
	}
	
	private class ProfileReceiver extends ResponseReceiver 
	{
		@Override
		public void handleResponse(Context context, Intent intent) 
		{
			Bundle bundle = intent.getExtras();
			profile = (ProfileDetail) bundle.getSerializable("data");
			SchedaProfiloActivity.this.showProfile();
			
			TextView empty = (TextView) findViewById(R.id.profile_empty_text);
			
			// A null profile shows the empty-text view; any non-null profile hides it.
			if(profile==null) 
				empty.setVisibility(View.VISIBLE);
			else
				empty.setVisibility(View.GONE);
			
			loader.hideDialog();
		}
		@Override
		public void showError(Context context, Intent intent) 
		{
			SchedaProfiloActivity.this.showLoadError();
			loader.hideDialog();
		}
	}

	private void showLoadError() 
	{
		StyledAlertBuilder builder = new StyledAlertBuilder(this);
		Resources res = getResources();
		String message = res.getString(R.string.errore_ricerca_lista);
		String title = res.getString(R.string.alert_error_title);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setButtonIcons(R.drawable.close_color, -1, -1);
    	builder.setWideButtons(true);
		builder.setPositiveButton(res.getString(R.string.button_close), new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
		loader.hideDialog();
	}
	private void showProfile() 
	{
		profileAdapter = new ProfileAdapter(this, profile);
		profileList.setAdapter(profileAdapter);	
	}

}
