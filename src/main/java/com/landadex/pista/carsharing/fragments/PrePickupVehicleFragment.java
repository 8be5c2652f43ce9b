/*
 * Shows a vehicle's plate and levels plus a countdown in minutes and seconds. onResume starts a
 * CountDownTimer from remainingMillis and onStop cancels it, so ticks run only between those
 * calls. setVehicle may come before or after the view exists: fillViews skips a null view, and
 * onCreateView fills from the stored vehicle.
 */
package com.landadex.pista.carsharing.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Veicolo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PrePickupVehicleFragment extends VehicleDetailBaseFragment {
	
	private Veicolo vehicle;
	private TextView countdownText;
	private CountDownTimer countDownTimer;
	private long remainingMillis;
	
	private View rootView;
	
	public PrePickupVehicleFragment() {
		
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.dettaglio_veicolo_pre_pickup, container, false);
		
		// getView is still null during onCreateView, so the new root is filled directly, showing
		// any vehicle set earlier.
		fillViews(rootView);
		countdownText = (TextView) rootView.findViewById(R.id.countdown);
		
		return rootView;
	}
	
	public void onStop() {
		super.onStop();
		// Cancelling here stops ticks from writing to the text while the fragment is stopped.
		// onResume builds a new timer.
		stopCountdown();
	}
	
	public void onResume() {
		super.onResume();
		startCountdown();
	}
	
	@Override
	protected void fillViews(View v) {
		// The view is null when setVehicle is called before onCreateView. The vehicle is kept and
		// shown once the view is created.
		if(v != null){
			TextView targaView = (TextView) v.findViewById(R.id.plate);
			TextView livelliView = (TextView) v.findViewById(R.id.levels);
			
			if(vehicle != null) {
				targaView.setText(vehicle.getFormattedTarga());
				livelliView.setText(vehicle.getLivelliAsFormattedString());
			}
			else{
				targaView.setText("--");
				livelliView.setText("--");
			}
		}
	}

	@Override
	public void setVehicle(Veicolo vehicle) {
		this.vehicle = vehicle;
		fillViews(getView());
	}
	
	private void startCountdown() {
		// Cancels any running timer first, so repeated resumes never leave two timers updating the
		// same text.
		stopCountdown();
		
		countDownTimer = new CountDownTimer(remainingMillis, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				
				 // Formatting in UTC makes the millisecond count read as a plain duration with no
				 // local offset. For example, 90000 ms prints as 01:30.
				 TimeZone tz = TimeZone.getTimeZone("UTC");
				 SimpleDateFormat df = new SimpleDateFormat("mm:ss",Locale.getDefault()); 
				 df.setTimeZone(tz);
				 
				millisUntilFinished = Math.max(0, millisUntilFinished);
				// The value is clamped to between 0 and 30 minutes, so mm:ss never has to show
				// hours. A 45-minute remainder prints as 30:00.
				millisUntilFinished = Math.min(millisUntilFinished, 30L*60L*1000L);
				 
				// The resource string is a format whose single placeholder takes the mm:ss text.
				String resString = getResources().getString(R.string.dettaglio_veicolo_time_left);
				String timeLeft = String.format(resString, df.format(new Date(millisUntilFinished)));
				
				countdownText.setText(timeLeft);				
			}
			
			@Override
			public void onFinish() {
				// The final value is written as plain 00:00, not through the format string used in
				// onTick.
				countdownText.setText("00:00");				
			}
		}.start();
	}
	
	private void stopCountdown() {
		Logger.debug("CarSharing", "count down DettaglioVeicoloPrePickupFragment: STOP "+ remainingMillis);
		if(countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
	}
}
