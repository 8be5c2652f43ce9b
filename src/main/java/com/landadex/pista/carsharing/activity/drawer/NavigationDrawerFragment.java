package com.landadex.pista.carsharing.activity.drawer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.RentalDetail;
import com.landadex.pista.carsharing.network.ResponseReceiver;
import com.landadex.pista.carsharing.task.RentalTask;

import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View drawerView;
	/**
	 * -1 means nothing is selected. setupDrawerItems passes this value to setItemChecked
	 * unchanged.
	 */
	private int selectedPosition = -1;
	private DrawerAdapter drawerAdapter;
	private RentalStateReceiver rentalReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Indicate that this fragment would like to influence the activity's
		// options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);

		drawerList = (ListView) v.findViewById(R.id.drawer_list);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		};
		drawerList.setOnItemClickListener(listener);
		return v;
	}
	
	private void setupDrawerItems(List<DrawerItem> items)
	{
		drawerAdapter = new DrawerAdapter(getActivity().getApplicationContext(), items);
		drawerList.setAdapter(drawerAdapter);
		// Re-applies the current selection to the new adapter.
		drawerList.setItemChecked(selectedPosition, true);
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null && drawerLayout.isDrawerOpen(drawerView);
	}

	/**
	 * Users of this fragment must call this method to set up the navigation
	 * drawer interactions.
	 * 
	 * @param fragmentId
	 *            The android:id of this fragment in its activity's layout.
	 * @param drawerLayout
	 *            The DrawerLayout containing this fragment's UI.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout, List<DrawerItem> items) {
		// callbacks must already be set by onAttach(Activity), because fetchRental may call
		// resetMapFragment before this method returns. The activity must also have an action bar.
		drawerView = getActivity().findViewById(fragmentId);
		this.drawerLayout = drawerLayout;
		
		setupDrawerItems(items);

		fetchRental();

		// ActionBarDrawerToggle ties together the the proper interactions
		// between the navigation drawer and the action bar app icon.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// Created after fetchRental. onConfigurationChanged and onOptionsItemSelected(MenuItem) use drawerToggle, so
		// they assume setUp has already run.
		drawerToggle = new android.support.v4.app.ActionBarDrawerToggle(getActivity(),
				this.drawerLayout, R.drawable.expodrive_ic_navigation_drawer,
				R.string.navigation_drawer_open,
				R.string.navigation_drawer_close) {

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}
				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls
													// onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!NavigationDrawerFragment.this.isAdded()) {
					return;
				}

				NavigationDrawerFragment.this.getActivity().invalidateOptionsMenu(); // calls
													// onPrepareOptionsMenu()
			}
		};

		// Defer code dependent on restoration of previous instance state.
		this.drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		this.drawerLayout.setDrawerListener(drawerToggle);

	}
	
	public void fetchRental() {
		
		AppStateManager appState = AppStateManager.getInstance(getActivity().getApplicationContext());
		// Each call replaces rentalReceiver, and both handlers unregister whatever the field holds
		// when they run.
		this.rentalReceiver= new RentalStateReceiver();
		Long rentalId = appState.getRentalId();
		
		// An id of 0 is fetched. A null or negative id, such as -1, resets the map without any
		// request.
		if (rentalId != null && rentalId > -1L) {
			PendingIntent pi = this.rentalReceiver.createPendingIntent(getActivity());
			new RentalTask(pi, getActivity(), rentalId).execute(pi);
		} else {
			callbacks.resetMapFragment(9);
		}
	}
	
	public void selectItem(int position) {
		// Each step is null-guarded, so selection works before setUp and after callbacks is
		// cleared. The listener is told last.
		selectedPosition = position;
		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
		if (drawerLayout != null) {
			drawerLayout.closeDrawer(drawerView);
		}
		if (callbacks != null) {
			callbacks.onDrawerItemSelected(position);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message that states the requirement on the host activity.
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		callbacks = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("selected_navigation_drawer_position", selectedPosition);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// While the drawer is open, the action bar is configured for the drawer.
		if (drawerLayout != null && isDrawerOpen()) {
			configureActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return (drawerToggle.onOptionsItemSelected(item)) ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Hides the title and sets the standard navigation mode on the action bar.
	 */
	private void configureActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	/**
	 * Callbacks interface that all activities using this fragment must
	 * implement.
	 */
	public static interface NavigationDrawerCallbacks {

		/**
		 * Called when an item in the navigation drawer is selected.
		 */
		void onDrawerItemSelected(int position);
		/**
		 * Every call in this class passes 9.
		 */
		void resetMapFragment(int position);
		void showActiveRental();
	}
	/**
	 * Receives the state of the current rental.
	 */
	private class RentalStateReceiver extends ResponseReceiver  {
		
		@Override
        public void handleResponse(Context context, Intent intent) {
			// Any failure, such as missing extras or a null state, is only logged, and the app
			// state may be left partly updated.
			try {
				RentalDetail rentalDetail = (RentalDetail) intent.getExtras().getSerializable("data");
				
				// Unregistered first, so a failure below still leaves the receiver unregistered.
				rentalReceiver.unregister(context);


				AppStateManager appState = AppStateManager.getInstance(
						context.getApplicationContext());
				
				//se lo stato è PRE_PICKUP allora nel plate ho il book code
				//se lo stato è PICKUP allora nel plate ho il pairing code
				Long rid = rentalDetail.getRentalId();
				String status = rentalDetail.getState();
				String plate = rentalDetail.getPlate();
				// Stored before the state check; the else branch clears it again.
				appState.setRentalId(rid);
				// State strings are compared ignoring case.
				if (status.equalsIgnoreCase(AppStateManager.RentalState.PRE_PICKUP.toString())) {
					appState.setRentalState(AppStateManager.RentalState.PRE_PICKUP);
					appState.setBookingCode(plate);
					callbacks.resetMapFragment(9);
				}
				else if (status.equalsIgnoreCase(AppStateManager.RentalState.PICKUP.toString())) {
					//pairing code
					appState.setRentalState(AppStateManager.RentalState.PICKUP);
					appState.setPairingCode(plate);
					// PICKUP shows the rental instead of resetting the map, and leaves the
					// booking code as it was.
					callbacks.showActiveRental();
				} else {
					// Any other state, including an unknown one, clears all rental data.
					appState.setRentalState(AppStateManager.RentalState.LIBERO);
					appState.setBookingCode(null);
					appState.setPairingCode(null);
					appState.setRentalDetail(null);
					appState.setRentalId(null);
					callbacks.resetMapFragment(9);
				}
				
			} catch (Exception e) {
				Logger.error("Error drawer", e.getMessage());
			}
        }

        @Override
        public void showError(Context context, Intent intent) {
        	// A failure unregisters and resets the map the same way as having no rental. Once the
        	// fragment has detached, the map is gone and callbacks is null, so only the unregister
        	// is left.
        	rentalReceiver.unregister(context);
        	if (callbacks != null) {
        		callbacks.resetMapFragment(9);
        	}
        }
	}
	
}
