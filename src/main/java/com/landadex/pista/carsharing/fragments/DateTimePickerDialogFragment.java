/*
 * The arguments supply the field index (resourceId_param), an already inserted time (time_insert)
 * and a delivery time (paramDateDelivery). The times are strings in the same dd/MM/yyyy HH:mm form
 * used to format the current time below. initPickers chooses the starting value from them,
 * onAttach picks the host as the callback, and OK formats the pickers and passes the string to
 * onDateSet before dismissing.
 */
package com.landadex.pista.carsharing.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.CreateBookingActivity;
import com.landadex.pista.carsharing.activity.ModifyBookingActivity;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.logging.Logger;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Dialog with a date picker and a 24-hour time picker. OK sends the choice as "dd/MM/yyyy HH:mm"
 * through DateTimeCallback, tagged with fieldIndex so the host knows which field it fills.
 */
public class DateTimePickerDialogFragment extends DialogFragment implements OnClickListener, DatePicker.OnDateChangedListener,
		TimePicker.OnTimeChangedListener {
	/**
	 * Argument key for the inserted time. It is public and static, so the host builds its Bundle
	 * with the same key.
	 */
	public static  String timeInsertKey = "time_insert";
	private int fieldIndex;
	private DatePicker datePicker;
	private TimePicker timePicker;
	private Button okButton, cancelButton;
	/**
	 * Starts as the current time and stays so when no branch in initPickers replaces it.
	 */
	private DateTime dateTime = new DateTime();
	private int day;
	private int minute;
	private String date;
	private DateTimeCallback callback;
	private String deliveryDate;
	private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
        // Arguments must be set before onCreate. A missing resourceId_param reads as 0.
        fieldIndex = getArguments().getInt("resourceId_param");
        
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		rootView = inflater.inflate(R.layout.fragment_datetime_dialog,
				container, false);
		datePicker = (DatePicker) rootView.findViewById(R.id.datePicker1);
		timePicker = (TimePicker) rootView.findViewById(R.id.timePicker1);
		okButton = (Button) rootView.findViewById(R.id.btnOk);
		cancelButton = (Button) rootView.findViewById(R.id.btnAnnulla);
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		initPickers();
		timePicker.setOnTimeChangedListener(this);
		
		return rootView;
	}
	
	@SuppressLint("NewApi")
	private void initPickers() {
		timePicker.setIs24HourView(true);
		
		
		// fieldIndex 1 starts from the delivery-based time and 0 from the inserted time. An empty
		// inserted time keeps the field's initial value.
		if (fieldIndex == 1 && !"".equals(getArguments().getString(timeInsertKey))) {
			dateTime=dateFromDelivery();
        } else if(fieldIndex==0 && !"".equals(getArguments().getString(timeInsertKey))){
        	dateTime = dateFromInsert();
        }
        // Joda months run from 1 to 12 but DatePicker months from 0 to 11, so March (3) becomes
        // index 2. Passing this registers onDateChanged.
        datePicker.init(dateTime.getYear(), dateTime.getMonthOfYear()-1, dateTime.getDayOfMonth(), this);
        timePicker.setCurrentHour(dateTime.getHourOfDay());
		timePicker.setCurrentMinute(dateTime.getMinuteOfHour());
		day = dateTime.getDayOfMonth();
		minute = dateTime.getMinuteOfHour();
	}

	/**
	 * Without a delivery time, the start is the inserted time plus 15 minutes. When
	 * DateUtils.isBefore(inserted, delivery) holds it is also the inserted time plus 15 minutes;
	 * otherwise it is the delivery time unchanged. The result is also written into the dateTime
	 * field.
	 */
	private DateTime dateFromDelivery() {
		date = getArguments().getString(timeInsertKey, "");
		deliveryDate = getArguments().getString("paramDateDelivery", "");
		if("".equals(deliveryDate)){
			dateTime = DateUtils.addMinutes(date, 15);
		}else if(DateUtils.isBefore(date, deliveryDate)){
			dateTime = DateUtils.addMinutes(date, 15);
		}else{
			dateTime = DateUtils.addMinutes(deliveryDate, 0);
		}
		return dateTime;
	}

	/**
	 * An empty inserted time returns the current dateTime. When DateUtils.isBefore(now, inserted)
	 * holds, the start is the current minute and the field is left alone; otherwise it is the
	 * inserted time, which is also stored in dateTime.
	 */
	private DateTime dateFromInsert() {
		date = getArguments().getString(timeInsertKey, "");
		deliveryDate = getArguments().getString("paramDateDelivery", "");
		if("".equals(date)){
			return dateTime;
		}else if(DateUtils.isBefore(DateTime.now().toString("dd/MM/yyyy HH:mm"), date)){
			return DateUtils.addMinutes(DateTime.now().toString("dd/MM/yyyy HH:mm"), 0);
		}else{
			dateTime = DateUtils.addMinutes(date, 0);
			return dateTime;
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
		Logger.error("TIME", hourOfDay+" "+minute);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDateChanged(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		dateTime.toCalendar(Locale.getDefault()).getActualMaximum(Calendar.DAY_OF_MONTH);
	}
	 
	    @Override
	    public void onAttach(Activity activity) {
	        try {
	        	// ModifyBookingActivity is checked first, and any other host is cast to
	        	// CreateBookingActivity. Both assignments compile only because each implements
	        	// DateTimeCallback. If the cast fails, the error is logged and callback stays
	        	// null.
	        	if(activity instanceof ModifyBookingActivity)
	        		callback = (ModifyBookingActivity) activity;
	        	else
	        		callback = (CreateBookingActivity) activity;
	        } catch (ClassCastException e) {
	            Logger.error("ERROR CALLBACK FRAGMENT",
	                    "you must implement IUpdateDate");
	        }

	        super.onAttach(activity);
	    }

	@Override
	public void onClick(View view) {
		// OK reports the picked value with this dialog's fieldIndex. Any other button only closes
		// the dialog, and every path ends at the dismiss below.
		switch (view.getId()) {
		case R.id.btnOk:
			String strDate = formatDateTime();
			callback.onDateSet(fieldIndex, strDate);
			break;
		default:
			this.dismiss();
			break;
		}
		this.dismiss();
	}

	/**
	 * Each part is zero-padded to two digits. Day 5, month index 2, hour 9 and minute 7 give
	 * 05/03/<year> 09:07, with the four-digit year from the picker.
	 */
	private String formatDateTime() {
		String strYear = Integer.toString(datePicker.getYear());
		// The +1 turns DatePicker's 0-based month into the 1-based month of the output.
		String strMonth = (datePicker.getMonth()+1) > 9 ? Integer.toString(datePicker.getMonth()+1) : "0"+Integer.toString(datePicker.getMonth()+1);
		String strDay = (datePicker.getDayOfMonth()) > 9 ? Integer.toString(datePicker.getDayOfMonth()) : "0"+Integer.toString(datePicker.getDayOfMonth());
		String strHour = (timePicker.getCurrentHour()) > 9 ? Integer.toString(timePicker.getCurrentHour()) : "0"+Integer.toString(timePicker.getCurrentHour());
		String strMinute = (timePicker.getCurrentMinute()) > 9 ? Integer.toString(timePicker.getCurrentMinute()) : "0"+Integer.toString(timePicker.getCurrentMinute());
		return strDay + "/" + strMonth + "/" + strYear + " " + strHour + ":" + strMinute;
	}


    /**
     * Implemented by the host. result uses the dd/MM/yyyy HH:mm form, and fieldIndex is the value
     * from the arguments.
     */
    public interface DateTimeCallback {
		public void onDateSet(int fieldIndex, String result);
	}
}
