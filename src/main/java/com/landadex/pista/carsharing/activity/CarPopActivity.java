/*
 * Shows one fragment in a sheet, picked by the SCHEDA extra. With 0 and a vehicle it shows that
 * vehicle's booking details; with 99 it shows the end-of-rental screen at the passed position.
 * Each missing extra falls back to a default: -1 for SCHEDA, null for the vehicle, 0 for the
 * coordinates and accuracy. Closing, by Back or by the close image, slides the sheet down.
 */
package com.landadex.pista.carsharing.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.fragments.BookingDetailFragment;
import com.landadex.pista.carsharing.fragments.TerminateRentalFragment;
import com.landadex.pista.carsharing.model.Veicolo;

public class CarPopActivity extends BaseActivity {

	private ImageView touchImage;
	private ImageView closeImage;
	private LinearLayout containerLayout;

	private Veicolo vehicle;
	private double latitude = 0;
	private double longitude = 0;
	private float accuracy = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_car_pop);

		// With no extras at all, an empty bundle makes every containsKey check false, so every
		// default applies.
		final Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

		// -1 matches neither case below, so the sheet stays empty.
		int scheda = -1;

		if (extras.containsKey("SCHEDA") == false)
			scheda = -1;
		else{
			scheda = extras.getInt("SCHEDA");
		}

		if (extras.containsKey("VEICOLO") == false)
			vehicle = null;
		else{
			vehicle = (Veicolo) extras.getSerializable("VEICOLO");
		}
		
		if (extras.containsKey("LATITUDE") == false)
			latitude = 0;
		else{
			latitude =  extras.getDouble("LATITUDE");
		}

		if (extras.containsKey("LONGITUDE") == false)
			longitude = 0;
		else{
			longitude =  extras.getDouble("LONGITUDE");
		}
		
		if (extras.containsKey("ACCURACY") == false)
			accuracy = 0;
		else{
			accuracy =  extras.getFloat("ACCURACY");
		}

		containerLayout = (LinearLayout) findViewById(R.id.fragment_container_car_pop);
		closeImage = (ImageView) findViewById(R.id.dragger_close_car_pop);
		touchImage = (ImageView) findViewById(R.id.dragger_touch_car_pop);

		// The touch handle is hidden, while the close image stays visible.
		touchImage.setVisibility(View.INVISIBLE);
		Fragment fragment = null;

		// Booking details need a vehicle. Numbers become strings by concatenation, so a fuel level
		// of 42 becomes "42". Any other SCHEDA value leaves fragment null, and the sheet empty.
		if(vehicle != null && scheda == 0)
			fragment = BookingDetailFragment.newInstance(
				vehicle,
				vehicle.getVehicleModel().getName(),
				vehicle.getCurrentParkingLot().getAddress(),
				"" + vehicle.getCurrentVehicleStatus().getFuelLevel(),
				"" + vehicle.getCurrentVehicleStatus().getRangeKm(),
				vehicle.getPlate(),
				""+ vehicle.getNumeroPosti() ,
				Boolean.valueOf(vehicle.isPrenotata())
				);
		else if(scheda == 99)
			fragment = TerminateRentalFragment.newInstance(latitude, longitude, accuracy);

		if (fragment != null)
			getSupportFragmentManager().beginTransaction()
			.replace(R.id.fragment_container_car_pop, fragment).commit();

		// Stores the base class helper in its field.
		helper = getHelper();

	}

	/**
	 * Close acts exactly like Back, slide-down animation included.
	 */
	public void closeViewClick(final View view) {
		onBackPressed();
	}

	@Override
	protected String getScreenName() {
		return "opened car";
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed, so the slide-down exit replaces the default
		// transition.
		overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}

}
