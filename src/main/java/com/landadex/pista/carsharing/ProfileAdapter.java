/*
 * Shows a fixed six-row list of statistics from a single ProfileDetail: registration date, last
 * rental date, distance, rental count with total rental time, CO2 saved and free minutes. The
 * adapter has no backing list. getCount fixes the number of rows, and getView fills each row
 * position with the label, value and icons drawn from the one profile object, reusing recycled row
 * views.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.model.ProfileDetail;

import java.util.List;

public class ProfileAdapter extends ArrayAdapter<ProfileDetail> {
	
	
	/**
	 * The source for every row. Values are read when a row is drawn, so changes appear on the next
	 * redraw.
	 */
	private ProfileDetail profile;

	/**
	 * These hold the views of the row bound in the latest getView call and are reassigned on every
	 * call.
	 */
	private TextView titleView;
	private TextView valueView;
	private ImageView iconView;
	private ImageView watchIconView;
	private TextView watchValueView;
	
	public ProfileAdapter(Context context, ProfileDetail profile) {
		// The list argument is null and resource id 0 is unused; getCount and getView are
		// overridden and do not use either.
		super(context, 0, (List<ProfileDetail>) null);
		this.profile = profile;
	}

	@Override
	public int getCount() {
		// Must match the cases in getView. A higher count falls into the default branch and shows
		// empty rows.
		return 6;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so none responds to clicks.
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		if (view == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.profile_list_item, parent, false);
		}
		
		// Views are looked up on every call instead of being cached on the row, so recycled rows
		// bind correctly.
		titleView = (TextView) view.findViewById(R.id.lbl_title_profile);
		valueView = (TextView) view.findViewById(R.id.txt_profile);
		iconView = (ImageView) view.findViewById(R.id.image_account);	
		watchIconView = (ImageView) view.findViewById(R.id.immagine_orologio);
		watchValueView = (TextView) view.findViewById(R.id.txt_value_orologio);
		
		ProfileDetail p = profile;

		switch (position) {
		case 0:
			titleView.setText(getContext().getString(R.string.registration_date).toUpperCase());
			// A missing date is shown as a single space.
			if (p.getRegistrationDateValue() != null)
				valueView.setText(DateUtils.reformatDate(p.getRegistrationDateValue()));				
			else
				valueView.setText(" ");
			iconView.setImageResource(R.drawable.data_iscrizione);
			// Each case clears the watch icon and watch text unless it uses them, so a recycled
			// view from row 3 does not carry its clock into another row.
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		case 1:
			titleView.setText(getContext().getString(R.string.date_last_rental).toUpperCase());
			if (p.getLastRentalDateValue() != null)				
				valueView.setText(DateUtils.reformatDate(p.getLastRentalDateValue()));				
			else
				valueView.setText(" ");
			iconView.setImageResource(R.drawable.data_ultimo_noleggio);
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		case 2:
			titleView.setText(getContext().getString(R.string.distance_traveled).toUpperCase());
			valueView.setText(p.getDistanceKmTraveledValue() + " km");
			iconView.setImageResource(R.drawable.km_totali_percorsi);
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		case 3:
			titleView.setText(getContext().getString(R.string.n_rental).toUpperCase());
			valueView.setText("" + p.getNumberRentalValue());
			iconView.setImageResource(R.drawable.numero_noleggi);
			watchIconView.setImageResource(R.drawable.tot_noleggi_watch);
			// The cast applies to the minutes value before dividing. For 135 minutes this line
			// gives 2 and the next gives 15, shown as "2h 15m".
			int hours = (int) p.getTotalRentalTimeMinutesValue() /60; //since both are ints, you get an int
			int minutes = (int) p.getTotalRentalTimeMinutesValue() % 60;
			watchValueView.setText(hours + "h " + minutes +"m");
			break;
		case 4:
			titleView.setText(getContext().getString(R.string.CO2_saved).toUpperCase());
			valueView.setText(p.getCO2SavedValue() + " kg/kWh");
			iconView.setImageResource(R.drawable.co2_risparmiata);
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		case 5:
			titleView.setText(getContext().getString(R.string.min_free).toUpperCase());
			valueView.setText(p.getMinFreeAvailableValue() + " min");
			iconView.setImageResource(R.drawable.minuti_gratis_disponibili);
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		// Reached only if getCount grows beyond the six cases; every view is blanked.
		default:
			titleView.setText("");
			valueView.setText("");
			iconView.setImageResource(0);
			watchIconView.setImageResource(0);
			watchValueView.setText("");
			break;
		}

		return view;
	}
}
