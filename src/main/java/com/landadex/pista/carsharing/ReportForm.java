/*
 * Moves a vehicle condition report between the report screen's views and a Segnalazione object,
 * and keeps one draft of it as JSON in the shared app-state preferences file. readReport and
 * fillForm mirror each other over the same two cleanliness radio groups, six body-panel toggles
 * and notes field. getErrors checks that both radio groups have an answer before a report is read.
 * Only one draft is stored at a time: saveReport overwrites the "segnalazione" key and clearReport
 * removes it.
 */
package com.landadex.pista.carsharing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;
import com.landadex.pista.carsharing.model.ProblemiCarrozzeria;

import java.util.ArrayList;

public final class ReportForm {
	
	
	/**
	 * An untouched radio group reads as false, the same as a "no" answer, so validate with
	 * getErrors first to tell the two apart. The activity must show the report layout, since each
	 * view is cast and used without a null check.
	 */
	public static Segnalazione readReport(Activity context) {
		Segnalazione segnalazione = new Segnalazione();
		segnalazione.setInternallyCleaned(((RadioGroup)context.findViewById(R.id.car_interior_clean)).getCheckedRadioButtonId() == R.id.car_interior_clean_yes);
		segnalazione.setExternallyCleaned(((RadioGroup)context.findViewById(R.id.car_exterior_clean)).getCheckedRadioButtonId() == R.id.car_exterior_clean_yes);
		ToggleButton left_front_toggle = (ToggleButton)context.findViewById(R.id.front_left_problem_toggle);
		ToggleButton left_back_toggle = (ToggleButton)context.findViewById(R.id.rear_left_problem_toggle);
		ToggleButton left_center_toggle = (ToggleButton)context.findViewById(R.id.center_left_problem_toggle);
		ToggleButton right_front_toggle = (ToggleButton)context.findViewById(R.id.front_right_problem_toggle);
		ToggleButton right_back_toggle = (ToggleButton)context.findViewById(R.id.rear_right_problem_toggle);
		ToggleButton right_center_toggle = (ToggleButton)context.findViewById(R.id.center_right_problem_toggle);	
		segnalazione.getCarBodyIssues().setAnterioreSinistra(left_front_toggle.isChecked());           
		segnalazione.getCarBodyIssues().setPosterioreSinistra(left_back_toggle.isChecked());
		segnalazione.getCarBodyIssues().setLateraleSinistra(left_center_toggle.isChecked());
		segnalazione.getCarBodyIssues().setAnterioreDestra(right_front_toggle.isChecked());
		segnalazione.getCarBodyIssues().setPosterioreDestra(right_back_toggle.isChecked());
		segnalazione.getCarBodyIssues().setLateraleDestra(right_center_toggle.isChecked());
		segnalazione.setNotes(((EditText)context.findViewById(R.id.segnalazione_notes)).getText().toString());
		return segnalazione;
	}

	/**
	 * Returns one error for each cleanliness group with no selection, attached to that group's
	 * label text. An empty list means both questions are answered and the form can be read.
	 */
	public static ArrayList<ErrorDisplayable> getErrors(Activity context, boolean checkNotes) {
		ArrayList<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();
		if (!isChecked((RadioGroup)context.findViewById(R.id.car_exterior_clean))) {		
			TextView textField = (TextView)context.findViewById(R.id.car_exterior_clean_text);
			errors.add(new TextFieldError(textField, context.getResources().getString(R.string.segnalazione_select_value)));
		}
		if (!isChecked((RadioGroup)context.findViewById(R.id.car_interior_clean))) {
			TextView textField = (TextView)context.findViewById(R.id.car_interior_clean_text);
			errors.add(new TextFieldError(textField, context.getResources().getString(R.string.segnalazione_select_value)));
		}
		return errors;
	}

	private static boolean isChecked(RadioGroup group) {
		// RadioGroup reports -1 when no button is selected.
		return group.getCheckedRadioButtonId() != -1;		
	}

	/**
	 * Gives both cleanliness groups the same listener, so one handler reacts when either answer
	 * changes.
	 */
	public static void setCheckListeners(Activity context,
			RadioGroup.OnCheckedChangeListener listener) {
		((RadioGroup)context.findViewById(R.id.car_exterior_clean)).setOnCheckedChangeListener(listener);
		((RadioGroup)context.findViewById(R.id.car_interior_clean)).setOnCheckedChangeListener(listener);
	}

	/**
	 * Always checks either yes or no, so a restored form never leaves a group unanswered and
	 * always passes getErrors. A false value shows as "no".
	 */
	public static void fillForm(Segnalazione report, Activity context) {
		RadioGroup interiorCleanRadioGroup = (RadioGroup)context.findViewById(R.id.car_interior_clean);
		if (report.getInternallyCleaned()) {
			interiorCleanRadioGroup.check(R.id.car_interior_clean_yes);
		} else {
			interiorCleanRadioGroup.check(R.id.car_interior_clean_no);
		}
		RadioGroup externalCleanRadioGroup = (RadioGroup)context.findViewById(R.id.car_exterior_clean);
		if (report.getExternallyCleaned()) {
			externalCleanRadioGroup.check(R.id.car_exterior_clean_yes);
		} else {
			externalCleanRadioGroup.check(R.id.car_exterior_clean_no);
		}
		ProblemiCarrozzeria carBodyIssues = report.getCarBodyIssues();
		ToggleButton left_front_toggle = (ToggleButton)context.findViewById(R.id.front_left_problem_toggle);
		ToggleButton left_back_toggle = (ToggleButton)context.findViewById(R.id.rear_left_problem_toggle);
		ToggleButton left_center_toggle = (ToggleButton)context.findViewById(R.id.center_left_problem_toggle);
		ToggleButton right_front_toggle = (ToggleButton)context.findViewById(R.id.front_right_problem_toggle);
		ToggleButton right_back_toggle = (ToggleButton)context.findViewById(R.id.rear_right_problem_toggle);
		ToggleButton right_center_toggle = (ToggleButton)context.findViewById(R.id.center_right_problem_toggle);	
		left_front_toggle.setChecked(carBodyIssues.isAnterioreSinistra());            
		left_back_toggle.setChecked(carBodyIssues.isPosterioreSinistra());
		left_center_toggle.setChecked(carBodyIssues.isLateraleSinistra());
		right_front_toggle.setChecked(carBodyIssues.isAnterioreDestra());
		right_back_toggle.setChecked(carBodyIssues.isPosterioreDestra());
		right_center_toggle.setChecked(carBodyIssues.isLateraleDestra());
		((EditText)context.findViewById(R.id.segnalazione_notes)).setText(report.getNotes());
	}

	/**
	 * Only one draft exists at a time: this replaces any earlier one, and commit writes it to disk
	 * before returning.
	 */
	public static void saveReport(Segnalazione report, Context context, Long rentalId) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE).edit();
		Gson serializer = new Gson();
		editor.putString("segnalazione", serializer.toJson(report));
		editor.commit();
	}
	
	/**
	 * Reads the draft back from the same preferences file that AppStateManager keeps its state in,
	 * parsing the JSON with Gson.
	 */
	public static Segnalazione loadReport(Context context, Long rentalId) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE);
		Gson serializer = new Gson();
		return serializer.fromJson(sharedPref.getString("segnalazione", ""), Segnalazione.class);
	}

	public static void clearReport(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				context.getString(R.string.stato_applicazione_file_key), Context.MODE_PRIVATE).edit();
		// Putting null through the editor removes the key, so a later loadReport finds no saved
		// draft.
		editor.putString("segnalazione", null);
		editor.commit();
	}
	
}
