/*
 * Shows a dialog with up to four rows, two vehicle counts, charging stations and deposits, each
 * with an on/off image toggle. The counts come in through the arguments, and any row with a zero
 * count stays hidden. The toggles start from the flags stored in AppStateManager and change only
 * in memory. OK writes all four flags back and passes them to the SettingsListener, and either
 * button dismisses the dialog.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.landadex.pista.carsharing.AppStateManager;
import com.targatelematics.whitelabel.carsharing.R;

public class SettingsDialogFragment  extends DialogFragment implements View.OnClickListener{

    /**
     * Receives the four flags in row order: first vehicle row, second vehicle row, stations,
     * deposits.
     */
    public interface SettingsListener{

        void onSettingsChanged(boolean showVehicleA, boolean showVehicleB, boolean showColonnine, boolean showDepositi);

    }
	/**
	 * Read from the arguments in onCreate and only used in onCreateView to fill and show rows.
	 */
	private int availableVehicles,chargingStations,depositCount,nearbyVehicles;
	private View rootView;
	
	/**
	 * node5, depositCountView, settingsImage5 and checked5 belong to the fourth row, the deposits
	 * row.
	 */
	private RelativeLayout node1, node2, node3, node5;
	private TextView availableVehiclesView, nearbyVehiclesView, chargingStationsView, depositCountView;
	private Button okButton, cancelButton;
    private ImageButton settingsImage1, settingsImage2, settingsImage3, settingsImage5;
    /**
     * These starting values are always overwritten in onCreateView from the stored preferences.
     */
    private boolean checked1 = true, checked2= true, checked3 = true, checked5=true;
    private SettingsListener listener;
    /**
     * Set in onCreateView; onClick writes through it.
     */
    private AppStateManager preferences;
	
	/**
	 * The framework rebuilds the dialog through this constructor; the counts come from the
	 * arguments that newInstance sets.
	 */
	public SettingsDialogFragment() {
	}

	/**
	 * Counts are fixed at construction and only read in onCreateView. A zero count keeps its row
	 * hidden. The listener cannot be kept in the arguments, so a rebuilt dialog has none.
	 */
	public static SettingsDialogFragment newInstance(int availableVehicles, int nearbyVehicles, int chargingStations, int depositCount, SettingsListener listener) {
		SettingsDialogFragment fragment = new SettingsDialogFragment();
		Bundle args = new Bundle();
		args.putInt("availableVehicles", availableVehicles);
		args.putInt("nearbyVehicles", nearbyVehicles);
		args.putInt("chargingStations", chargingStations);
		args.putInt("depositCount", depositCount);
		fragment.setArguments(args);
		fragment.listener = listener;
		return fragment;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Bundle.getInt gives 0 for a missing key, so a missing count hides its row just like a
		// zero.
		this.availableVehicles = getArguments().getInt("availableVehicles");
		this.nearbyVehicles = getArguments().getInt("nearbyVehicles");
		this.chargingStations = getArguments().getInt("chargingStations");
		this.depositCount = getArguments().getInt("depositCount");
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// requestFeature must come before the dialog gets its content; DialogFragment sets the
		// content from this method's returned view afterwards.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
	    rootView = inflater.inflate(R.layout.fragment_settings_dialog, container, false);
	    node1 = (RelativeLayout) rootView.findViewById(R.id.settings_relative1);
		// Each row starts GONE, taking no space, and is shown below only for a non-zero count.
		node1.setVisibility(View.GONE);
		
	    node2 = (RelativeLayout) rootView.findViewById(R.id.settings_relative2);
		node2.setVisibility(View.GONE);
		
	    node3 = (RelativeLayout) rootView.findViewById(R.id.settings_relative3);
		node3.setVisibility(View.GONE);
		
	    node5 = (RelativeLayout) rootView.findViewById(R.id.settings_relative5);
		node5.setVisibility(View.GONE);

		availableVehiclesView = (TextView) rootView.findViewById(R.id.quantita_elemento1);
		nearbyVehiclesView = (TextView) rootView.findViewById(R.id.quantita_elemento2);
		chargingStationsView = (TextView) rootView.findViewById(R.id.quantita_elemento3);
		depositCountView = (TextView) rootView.findViewById(R.id.quantita_elemento5);
		
		okButton = (Button) rootView.findViewById(R.id.btnOk);
		okButton.setEnabled(true);
		cancelButton = (Button) rootView.findViewById(R.id.btnAnnulla);
		// Only OK and Cancel use this fragment's onClick; each toggle image has its own listener.
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);

        settingsImage1 = (ImageButton) rootView.findViewById(R.id.setting_elemento1);
        // A tap flips the flag and image in memory only; nothing is saved until OK.
        settingsImage1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleFirst();
            }
        });

        settingsImage2 = (ImageButton) rootView.findViewById(R.id.setting_elemento2);
        settingsImage2.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View view) {
              toggleSecond();
           }
          });

        settingsImage3 = (ImageButton) rootView.findViewById(R.id.setting_elemento3);
        settingsImage3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleThird();
            }
          });

        settingsImage5 = (ImageButton) rootView.findViewById(R.id.setting_elemento5);
        settingsImage5.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                  toggleFourth();
             }
          });

		// Any non-zero count up to 1 uses the singular string and anything above 1 the plural: 1
		// gives "1 " plus the singular text, 3 gives "3 " plus the plural.
		if (availableVehicles!=0) {
			node1.setVisibility(View.VISIBLE);
			availableVehiclesView.setText((availableVehicles>1) ? 
				""+availableVehicles+ " "+ getResources().getString(R.string.map_settings_vehicles_available) :
				""+availableVehicles+ " "+ getResources().getString(R.string.map_settings_vehicle_available));
		}
		
		if (nearbyVehicles!=0) {
			node2.setVisibility(View.VISIBLE);
			// Uses the same strings as the first row; the two vehicle rows differ only by position
			// and flag.
			nearbyVehiclesView.setText((nearbyVehicles>1) ?
				""+nearbyVehicles+ " "+ getResources().getString(R.string.map_settings_vehicles_available) :
				""+nearbyVehicles+ " "+ getResources().getString(R.string.map_settings_vehicle_available));
		}

		if (chargingStations!=0) {
			node3.setVisibility(View.VISIBLE);
			// Stations and deposits have a single form, so a count of 1 uses the same text as 5.
			chargingStationsView.setText(""+chargingStations+ " "+ getResources().getString(R.string.map_settings_colonnine));
		}

		if (depositCount!=0) {
			node5.setVisibility(View.VISIBLE);
			depositCountView.setText(""+depositCount+ " "+ getResources().getString(R.string.map_settings_deposit));
		}

        // Every toggle, hidden or not, starts from its stored flag. A hidden row cannot be tapped,
        // so OK writes its flag back unchanged.
        preferences = AppStateManager.getInstance(getActivity());

        if (preferences.isShowCarOne()){
            settingsImage1.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
            checked1 = true;
        } else {
            settingsImage1.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
            checked1 = false;

        }

        if (preferences.isShowCarTwo()){
            settingsImage2.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
            checked2 = true;
        } else {
            settingsImage2.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
            checked2 = false;
        }

        if(preferences.isShowColonnine()){
            settingsImage3.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
            checked3 = true;
        } else {
            settingsImage3.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
            checked3 = false;
        }

        if( preferences.isShowDepositi()){
            settingsImage5.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
            checked5 = true;
        } else {
            settingsImage5.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
            checked5 = false;
        }

		return rootView;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnOk:
                // The preferences are written before the listener runs. A rebuilt dialog has no
                // listener; the map then reads the saved flags when it next draws its markers.
                preferences.setShowCarOne(checked1);
                preferences.setShowCarTwo(checked2);
                preferences.setShowColonnine(checked3);
                preferences.setShowDepositi(checked5);
                if (listener != null) {
                    listener.onSettingsChanged(checked1,checked2,checked3,checked5);
                }
                break;

            // Cancel drops the toggled flags without touching the preferences.
            default:
                dismiss();
                break;

        }
        dismiss();

    }

    /**
     * Example: a stored flag that is on shows the on image. One tap sets checked1 false with the
     * off image, and OK then saves false.
     */
    public void toggleFirst(){
        checked1 = !checked1;
        if (!(checked1)){
            settingsImage1.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
        } else {
            settingsImage1.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
        }
    }

    /**
     * Same flip as toggleFirst, for the second vehicle row and checked2.
     */
    public void toggleSecond(){
        checked2 = !checked2;
        if (!(checked2)){
            settingsImage2.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
        } else {
            settingsImage2.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
        }
    }

    /**
     * Same flip for the charging-station row and checked3.
     */
    public void toggleThird(){
        checked3 = !checked3;
        if (!(checked3)){
            settingsImage3.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
        } else {
            settingsImage3.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
        }
    }

    /**
     * Drives checked5 and settingsImage5, the deposits row, which the listener receives as its
     * fourth flag.
     */
    public void toggleFourth(){
        checked5 = !checked5;
        if (!(checked5)){
            settingsImage5.setImageResource(R.drawable.expodrive_btn_check_off_holo_light);
        } else {
            settingsImage5.setImageResource(R.drawable.expodrive_btn_check_on_holo_light);
        }
    }
}
