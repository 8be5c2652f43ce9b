/*
 * Lists the vehicles passed in the "veicoli" extra and books one on request. Each row shows plate
 * and fuel levels, with a book button that opens a confirmation dialog. Confirming shows a
 * checking-position dialog and asks LocationTracker for a fix. That fix starts a "PRE_PICKUP"
 * RentalTask for the vehicle's plate. BookingReceiver then stores the new rental in the session
 * and reopens DrawerActivity. selectedVehicle carries the chosen vehicle from the dialog through
 * the location callback to the reply, so it must stay set until the reply is handled.
 */
package com.landadex.pista.carsharing.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.location.LocationCallback;
import com.landadex.pista.carsharing.location.LocationTracker;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.model.Veicolo;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.RentalTask;

import java.util.Comparator;
import java.util.List;

public class ListaVeicoliActivity extends BaseActivity {
	
	private ListView listView;
	private VehicleAdapter adapter;
	private LocationTracker locationProvider;
	/**
	 * Set when the dialog opens and cleared on "no"; the location callback reads its plate and the
	 * receiver stores it in the session.
	 */
	protected Veicolo selectedVehicle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vehicle_list);
		helper = getHelper();
		
		// Stopped once a fix arrives and again in onDestroy.
		locationProvider = new LocationTracker(this, 500.0F);
		
		@SuppressWarnings("unchecked")
		List<Veicolo> vehicles = (List<Veicolo>) getIntent().getSerializableExtra("veicoli");
		adapter = new VehicleAdapter(this, R.layout.listaveicoli_item_row, vehicles);
		this.listView = (ListView) findViewById(R.id.list);
		View header = createHeaderView(vehicles.size());
		// The header is not selectable, and the ListView's wrapper subtracts it from row
		// positions, so getView positions index the adapter's list directly.
		listView.addHeaderView(header, null, false);
		listView.setHeaderDividersEnabled(false);
		this.listView.setAdapter(adapter);
	}

    @Override
    protected String getScreenName() {
        return "booking";
    }
	
	private View createHeaderView(int vehicleCount) {
		View header = getLayoutInflater().inflate(R.layout.header_lista_veicoli, null);
		TextView availableText = (TextView) header.findViewById(R.id.availableText);
		// E.g. a count of 3 is formatted into the availableVehicles string, then the whole text,
		// markup included, is upper-cased before HTML parsing.
		String text = String.format(getResources().getString(R.string.availableVehicles), vehicleCount);
		availableText.setText(Html.fromHtml(text.toUpperCase()));
		return header;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Runs after super has finished the activity, so the exit uses the slide-down animation.
		this.overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
	}

	private class VehicleAdapter extends ArrayAdapter<Veicolo> {
		
		Context context;
		int layoutResId;
		
		public VehicleAdapter(Context context, int layoutResId, List<Veicolo> vehicles) {
			super(context, layoutResId, vehicles);
			this.context = context;
			this.layoutResId = layoutResId;
			// The comparator ranks every pair equal, and the stable sort keeps the order in which
			// the vehicles arrived.
			sort(new Comparator<Veicolo>() {
				@Override
				public int compare(Veicolo lhs, Veicolo rhs) {
					return compareVehicles(lhs, rhs);
				}
				
				public int compareVehicles(Veicolo lhs, Veicolo rhs) {
					return 0;
				}
			});
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			
			// A row is inflated and its views looked up only once; recycled rows get their holder
			// back from the tag.
			if (convertView == null) {
				convertView = ((Activity)context).getLayoutInflater().inflate(layoutResId, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.plateText = (TextView) convertView.findViewById(R.id.targa);
				viewHolder.fuelText = (TextView) convertView.findViewById(R.id.fuel);
				viewHolder.bookButton = (Button) convertView.findViewById(R.id.bookButton);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Rebound on every call so recycled rows book the vehicle they currently show
			viewHolder.bookButton.setOnClickListener(new VehicleClickListener(position, adapter));
			
			Veicolo vehicle = this.getItem(position);
			viewHolder.plateText.setText(vehicle.getFormattedTarga());
			viewHolder.fuelText.setText(vehicle.getLivelliAsFormattedString());
			
			return convertView;
		}
		
	}
	
	private class ViewHolder {
		TextView plateText;
		TextView fuelText;
		Button bookButton;
	}
	
	private class VehicleClickListener implements View.OnClickListener {

		private ArrayAdapter<Veicolo> adapter;
		private int position;

		public VehicleClickListener(int position, ArrayAdapter<Veicolo> adapter) {
			this.position = position;
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			// The vehicle is looked up at click time from the position captured when the row was
			// bound.
			Veicolo vehicle = this.adapter.getItem(this.position);
			showPrePickupDialog(vehicle);
		}
		
	}

	/**
	 * "Yes" starts the location request for the stored vehicle; "no" clears it, and both answers
	 * are sent to analytics.
	 */
	public void showPrePickupDialog(Veicolo vehicle) {
		selectedVehicle = vehicle;
		View dialogLayout = LayoutInflater.from(this).inflate(R.layout.alert_dialog_confirm_prepickup, null);
		
		StyledAlertBuilder alertBuilder = new StyledAlertBuilder(this);
		alertBuilder.setMessage(Html.fromHtml(getString(R.string.pre_pickup_alert_message)))
					.setTitle(getString(R.string.pre_pickup_alert_confirm_booking))
					.setView(dialogLayout);
		
		alertBuilder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestLocation();
				Logger.debug("CarSharing", "doPrePickup");
				AnalyticsUtil.getInstance().trackEventWithoutValue("PR1", "PR1");
			}
		});
		alertBuilder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedVehicle = null;
				AnalyticsUtil.getInstance().trackEventWithoutValue("PR1", "cancel");
			}
		});
		
		alertBuilder.create().show();
	}
	
	protected void requestLocation() {
		LocationCallback callback = new LocationCallback() {

			@Override
			public void onLocation(Location loc) {
				Logger.debug("CarSharing", "Ho ricevuto la posizione " + loc);
				// Updates stop at the first fix, so a later fix cannot start a second rental.
				locationProvider.stopLocationUpdates();
				// The selected vehicle is booked from this position; the reply hides the
				// checking-position dialog.
				BookingReceiver receiver = new BookingReceiver();
				receiver.setListener(helper);
				PendingIntent pendingIntent = receiver.createPendingIntent(ListaVeicoliActivity.this);
				// Books from the received position with the mode "PRE_PICKUP", the selected plate
				// and false as the last flag.
				new RentalTask(pendingIntent, ListaVeicoliActivity.this, "PRE_PICKUP", loc, selectedVehicle.getPlate(), false).doExecute();
			}

			@Override
			public void onError(String msg) {
				// The checking dialog is hidden before the location error dialog is shown.
				helper.hideDialog();
				Logger.debug("CarSharing", "Errore in ricezione posizione " + msg);
				Dialog dialog = DialogFactory.createLocationErrorDialog(ListaVeicoliActivity.this, DialogFactory.createNoOpClickListener());
				dialog.show();
			}
		};
		helper.showCheckingPosition();
		locationProvider.requestLocation(callback);
	}
	
	/**
	 * Reply to the booking of the selected vehicle. On success the session takes the booking and
	 * the map opens again as the only screen; a failure shows an error dialog.
	 */
	private class BookingReceiver extends DialogReceiver {

		public BookingReceiver() {
			// Failures use the error title and the errore_ricerca_prenotazione text with a button
			// that does nothing.
			super(R.string.alert_error_title, R.string.errore_ricerca_prenotazione, DialogFactory.createNoOpClickListener());
		}

		@Override
		public void handleResponse(Context context, Intent intent) {
			RentalDetail rentalDetail = (RentalDetail) intent.getSerializableExtra("data");
			// The rental id, PRE_PICKUP state, vehicle and booking code are all written to the
			// session before the drawer starts; the booking code is taken from the reply's plate.
			session.setRentalId(rentalDetail.getRentalId());
			session.setRentalState(AppStateManager.RentalState.PRE_PICKUP);
			session.setVehicle(selectedVehicle);
			session.setBookingCode(rentalDetail.getPlate());
			Intent mapIntent = new Intent(ListaVeicoliActivity.this, DrawerActivity.class);
			// REFRESH_MAP tells the drawer to reload its map.
			mapIntent.putExtra("REFRESH_MAP", 0);
			mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(mapIntent);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		// Stops location updates so they do not outlive the screen, even when no fix has arrived
		// yet.
		if (locationProvider != null) {
			locationProvider.stopLocationUpdates();
		}
		super.onDestroy();
	}

}
