/*
 * Runs the personal-data registration step: name and phone fields, plus the account's email shown
 * read-only. The fields start from the account given through newInstance(). Every edit runs
 * collectErrors(), which writes both values back into the account, asks it whether they are valid,
 * and passes the resulting errors to the host ItemsLoadedListener. validate() runs the same check
 * and shows the first error, if any.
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

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;

import java.util.ArrayList;
import java.util.List;

public class RegistrationPersonalFragment extends Fragment {
    private EditText nameEditText;
    private EditText phoneEditText;
    private Account account;
    /**
     * Cast from the host in onAttach(); receives each recomputed error list.
     */
    private ItemsLoadedListener formChangeListener;
    private TextView notEditableEmailTextView;

    /**
     * Instances come from newInstance(); the framework rebuilds one through this constructor,
     * with the arguments it had.
     */
    public RegistrationPersonalFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments set by newInstance(), under the same key.
        account = (Account) getArguments().getSerializable("account");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            formChangeListener = (ItemsLoadedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFormChangeListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_personal, container, false);
        nameEditText = (EditText) v.findViewById(R.id.registrationNameEditText);
        phoneEditText = (EditText) v.findViewById(R.id.registrationPhoneEditText);
        notEditableEmailTextView=(TextView) v.findViewById(R.id.registrationNotEditableEmailEditText);
        // Pre-filled before the watchers are added below, so setting these values sends no change
        // notifications.
        notEditableEmailTextView.setText(account.getEmail());
        nameEditText.setText(account.getFullName());
        phoneEditText.setText(account.getTelephone());

        nameEditText.addTextChangedListener(new TextWatcher() {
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

        phoneEditText.addTextChangedListener(new TextWatcher() {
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

        // Because the watchers are silent during pre-fill, this one call gives the host the
        // starting error state.
        notifyFormChanged();

        return v;
    }

    protected void notifyFormChanged() {
        formChangeListener.onFormChanged(collectErrors());
    }

    @Override
    public void onStart() {
        super.onStart();
        AnalyticsUtil.getInstance().trackScreen(getTrackingName());
    }
    
    protected String getTrackingName() {
        return "registration2";
    }
    
    /**
     * Stores the account under the key onCreate() reads back.
     */
    public static RegistrationPersonalFragment newInstance(Account account) {
        RegistrationPersonalFragment fragment = new RegistrationPersonalFragment();
        Bundle args = new Bundle();
        args.putSerializable("account", account);
        fragment.setArguments(args);
        return fragment;

    }

    public boolean validate() {
        updateAccount();
        List<ErrorDisplayable> errors = collectErrors();
        if (errors.isEmpty()) {
            return true;
        }
        errors.get(0).showError();
        return false;

    }

    /**
     * Copies the field text as it is; validity is decided by the account, not here.
     */
    private void updateAccount() {
        account.setFullName(nameEditText.getText().toString());
        account.setTelephone(phoneEditText.getText().toString());
    }

    /**
     * Validation rules live in Account. Errors are listed name first, then phone, and validate()
     * shows only the first, so when both are invalid the name error appears.
     */
    public List<ErrorDisplayable> collectErrors() {
        // Runs on every keystroke through the watchers, so the account follows the fields as the
        // user types.
        updateAccount();

        ArrayList<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();

        if (!account.isFullNameValid())
            errors.add(new TextFieldError(nameEditText, getString(R.string.account_name_error)));
        
        if (!account.isPhoneValid())
            errors.add(new TextFieldError(phoneEditText, getString(R.string.account_phone_error)));

        return errors;
    }
}
