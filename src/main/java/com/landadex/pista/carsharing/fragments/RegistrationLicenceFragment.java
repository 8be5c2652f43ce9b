/*
 * Runs the licence registration step: licence number, expiry date and issuing country. The number
 * is copied into the account on every keystroke through collectErrors(). The date and country go
 * in through picker callbacks: a DatePickerFragment that calls back onDateChosen(), and a
 * CountryPickerDialog shown on the host's support fragment manager. After each change the error
 * list goes to the host, which must be both a support FragmentActivity and an ItemsLoadedListener.
 * validate() collects the errors again and shows the first one, if any.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.countrypicker.CountryPickerDialog;
import com.countrypicker.OnCountryPickedListener;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class RegistrationLicenceFragment extends Fragment implements DatePickerFragment.DateSelectionListener {
    /**
     * Kept for its support fragment manager, which the country dialog needs; the date picker uses
     * the platform fragment manager instead.
     */
    private android.support.v4.app.FragmentActivity hostActivity;
    private ItemsLoadedListener formChangeListener;
    private TextView expiryDateTextView;
    private Account account;
    private EditText licenceIdEditText;
    private TextView countryTextView;

    /**
     * The framework rebuilds the fragment through this constructor, with the arguments it had.
     */
    public RegistrationLicenceFragment() {
    }

    public static RegistrationLicenceFragment newInstance(Account account) {
        RegistrationLicenceFragment fragment = new RegistrationLicenceFragment();
        Bundle args = new Bundle();
        args.putSerializable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // As in the other steps, this needs the arguments set by newInstance().
        account = (Account) getArguments().getSerializable("account");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_licence, container, false);
        licenceIdEditText = (EditText) v.findViewById(R.id.registrationLicenceIdEditText);
        expiryDateTextView = (TextView) v.findViewById(R.id.registrationLicenceExpiryDateEditText);
        countryTextView = (TextView) v.findViewById(R.id.registrationLicenceCountryEditText);

        licenceIdEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                notifyFormChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        expiryDateTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showExpiryDatePicker();
            }
        });

        // Both a click and gaining focus open the picker, so reaching the field either way brings
        // up the dialog.
        expiryDateTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus)
                    showExpiryDatePicker();
            }
        });

        countryTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host is notified before the picker opens; the picked country triggers
                // another notification from the dialog callback.
                notifyFormChanged();
                showCountryPicker();
            }
        });

        countryTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    notifyFormChanged();
                    showCountryPicker();
                }
            }
        });

        // Sends an initial error list as soon as the view exists, before any input.
        notifyFormChanged();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtil.getInstance().trackScreen(getTrackingName());
    }
    
    protected String getTrackingName() {
        return "registration3";
    }

    public void showExpiryDatePicker() {
        // The picker opens on today's date; Calendar.MONTH is zero-based, so March is passed as 2.
        Calendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerFragment datePickerFragment = DatePickerFragment.newInstance(year, month, day, this);
        // This fragment is passed as the listener, so the chosen date comes back through
        // onDateChosen().
        datePickerFragment.show(getFragmentManager(), "expiry_date_picker");
    }

    @Override
    public void onDateChosen(Date date) {
        // The chosen date goes into the account and the field, and the form is re-evaluated.
        onExpiryDateChanged(date);
    }

    /**
     * The field shows the account's formatted value, not the raw date, so what is displayed
     * matches what is stored.
     */
    public void onExpiryDateChanged(Date newValue) {
        account.setLicenseExpiryDate(newValue);
        expiryDateTextView.setText(account.getLicenseExpiryDateFormattedString());
        notifyFormChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        // This cast runs before the try, so a host that is not a support FragmentActivity throws a
        // plain ClassCastException without the message below.
        hostActivity = (android.support.v4.app.FragmentActivity)activity;
        super.onAttach(activity);
        try {
            formChangeListener = (ItemsLoadedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFormChangeListener");
        }
    }

    protected void notifyFormChanged() {
        formChangeListener.onFormChanged(collectErrors());
    }


    private void showCountryPicker() {
            // Each call shows a new picker. The chosen name is shown in countryTextView and its
            // code goes into the account.
            final CountryPickerDialog dialog = CountryPickerDialog.newInstance("Select Country");
            dialog.show(hostActivity.getSupportFragmentManager(), "COUNTRY_PICKER");


            dialog.setOnCountryPickedListener(new OnCountryPickedListener() {
                @Override
                public void onCountryPicked(String name, String code) {
                    dialog.dismiss();
                    countryTextView.setText(name);
                    account.setLicenseCountry(code);
                    notifyFormChanged();
                }
            });
    }

    /**
     * Returns true when collectErrors() gives an empty list; otherwise it shows the first error
     * and returns false.
     */
    public boolean validate() {
        resetErrors();

        List<ErrorDisplayable> errors = collectErrors();

        if (errors.isEmpty()) {
            return true;
        }

        errors.get(0).showError();
        return false;
    }

    /**
     * Called on each change as well as from validate(), so the account's licence number follows
     * the field as the user types.
     */
    public List<ErrorDisplayable> collectErrors() {
        resetErrors();
        // As in the personal step, the current text is copied into the account first.
        account.setLicenseNumber(licenceIdEditText.getText().toString());

        ArrayList<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();

        return errors;
    }

    private void resetErrors() {

    }

}
