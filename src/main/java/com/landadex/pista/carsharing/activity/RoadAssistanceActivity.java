/*
 * Road-assistance screen offering a minor-issue report and a phone call to the call center. The
 * minor-issue button opens MinorIssueActivity only while the session reports a pickup and
 * otherwise shows an assistance dialog. The call button goes through callAssistance, which dials
 * at once when CALL_PHONE is granted and otherwise asks for it; onRequestPermissionsResult dials
 * on a grant and, on a denial, may explain and offer to ask again.
 */
package com.landadex.pista.carsharing.activity;

import android.Manifest;
import android.app.ActionBar;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.CallCenterHelper;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.permissions.PermissionCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RoadAssistanceActivity extends BaseActivity
{
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_road_assistance);

        TextView callTextView = (TextView) this.findViewById(R.id.button_call);
        // OR-ing in the underline flag keeps every paint flag already set on each link-style text.
        callTextView.setPaintFlags(callTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView writeTextView = (TextView) this.findViewById(R.id.button_write);
        writeTextView.setPaintFlags(writeTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		ActionBar actionBar = this.getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
    }

	@Override
	protected String getScreenName()
	{
		return "roadAssistance";
	}

	/**
	 * Dials only when CALL_PHONE is already granted; otherwise it asks for it, and the result
	 * handler dials once it is granted.
	 */
	protected void callAssistance()
	{
		if (PermissionChecker.checkPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
    	{
            CallCenterHelper.dialCallCenter(this, this);
        }
    	else
    	{
        	this.requestCallPermission();
    	}
    }

    public void onMinorIssueButtonClick(final View view)
    {
        // isPickup chooses between the report screen and a dialog; only the report path records
        // the analytics event.
        if (this.session.isPickup())
        {
        	AnalyticsUtil.getInstance().trackEventWithoutValue("R1", "R2");
            this.startActivity(new Intent(this, MinorIssueActivity.class));
        }
        else
        {
            DialogFactory.createRoadAssistanceDialog(this, DialogFactory.createNoOpClickListener()).show();
        }
    }

    public void onCallAssistanceClick(View view)
    {
		AnalyticsUtil.getInstance().trackEventWithoutValue("R1", "call");
        this.callAssistance();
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

	public boolean requestCallPermission() 
    {
    	int callPhonePermissionStatus = (PermissionChecker.checkPermission(this, Manifest.permission.CALL_PHONE));
    	// Runtime permission requests exist only from Android M on; below it the method returns
    	// true without asking.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
    	{
    	    List<String> unsatisfiedPermissions = new ArrayList<>();

    	    // The list can hold only CALL_PHONE, so it is either empty, giving true, or has that
    	    // one entry, requested with code 0x0a that onRequestPermissionsResult matches.
    	    if (callPhonePermissionStatus != PackageManager.PERMISSION_GRANTED) 
    	    {
    	        unsatisfiedPermissions.add(Manifest.permission.CALL_PHONE);
    	    }
    	    
    	    if (!unsatisfiedPermissions.isEmpty()) 
    	    {
    	        PermissionCompat.requestPermissionsCompat(this, unsatisfiedPermissions.toArray(new String[unsatisfiedPermissions.size()]), 0x0a);
    	        return false;
    	    } 
    	    else 
	    	{
    	        return true;
    	    }
    	}
    
    	return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	switch (requestCode) 
    	{
        	case 0x0a: 
        	{
        		// CALL_PHONE starts as granted and is overwritten by the real result from the
        		// arrays, so perms.get never returns null for it.
        		Map<String, Integer> perms = new HashMap<>();
        		perms.put(Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);

        		// An empty grantResults, which Android delivers when the request is interrupted,
        		// skips all handling, so neither a call nor a dialog follows.
        		if (grantResults.length > 0) {
        			for (int i = 0; i < permissions.length; i++) 
        			{
        				perms.put(permissions[i], grantResults[i]);
        			}

        			if (perms.get(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
        			{
        				Log.e("error", "error com.example.carsharing.permissions");

        				// The explanation appears only when a rationale should be shown; when that
        				// check is false, only the log line follows the denial.
        				if (PermissionCompat.shouldShowRationaleCompat(this, Manifest.permission.CALL_PHONE)) 
        				{
        	    			StyledAlertBuilder builder = new StyledAlertBuilder(this);
        	    			builder.setTitle(R.string.phone_title);
        	    			builder.setMessage(R.string.phone_message).setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener()
        	    			{

        						@Override
        						public void onClick(DialogInterface dialog, int which)
        						{
        							// Yes asks again through requestCallPermission, whose answer
        							// comes back to this method.
        							RoadAssistanceActivity.this.requestCallPermission() ;        						
        						}
        					}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
							{

								// Cancel does nothing further, so no call is placed.
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
								}
							});

        	    			builder.create().show();
    						
        				}		            
        			}
        			else
        			{
        				// Granted: the call the user asked for goes on.
        				CallCenterHelper.dialCallCenter(this, this);
        			}
        		}
        	}
    	}
    }
}
