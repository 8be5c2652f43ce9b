/*
 * Runs the first registration step: an email field plus three yes/no consent questions. Every
 * keystroke and radio change rebuilds the error list in collectErrors() and hands it to the host
 * activity, which must implement ItemsLoadedListener, so the host can react as the form changes.
 * validate() ends the step: it writes the email into the account given through newInstance(),
 * checks the form again and, if anything fails, shows only the first error. Tapping the general
 * conditions label opens the conditions page in an external viewer.
 */
package com.landadex.pista.carsharing.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.LinkStyler;
import com.landadex.pista.carsharing.model.Account;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;

import java.util.ArrayList;
import java.util.List;

public class RegistrationEmailFragment extends BaseRegistrationFragment {

    /**
     * The three consent error targets are not separate views: onCreateView() points each one at
     * its question's yes button, so their errors appear there.
     */
    private TextView geolocalizationError;
    private TextView generalConditionsError;
    private TextView profilingError;
    private EditText emailEditText;
    private TextView privacyDisclaimerTextView;
    private RadioButton generalConditionsYesButton;
    private RadioButton generalConditionsNoButton;
    private RadioButton geolocalizationYesButton;
    private RadioButton geolocalizationNoButton;
    private RadioButton profilingYesButton;
    private RadioButton profilingNoButton;
    /**
     * The host activity, cast in onAttach(); it receives every recomputed error list.
     */
    private ItemsLoadedListener formChangeListener;
    private TextView generalConditionsTextView;
    /**
     * Read from the arguments in onCreate(); validate() sets its email.
     */
    private Account account;

    /**
     * This is the way to build the fragment. validate() writes the entered email into this
     * account, which the arguments hold.
     */
    public static RegistrationEmailFragment newInstance(Account account) {
        RegistrationEmailFragment fragment = new RegistrationEmailFragment();
        Bundle args = new Bundle();
        args.putSerializable("account", account);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework rebuilds the fragment through this constructor, with the arguments it had.
     */
    public RegistrationEmailFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null for a fragment built without newInstance(), so this line depends
        // on that factory, and the key must match the one used there.
        account = (Account) getArguments().getSerializable("account");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement ItemsLoadedListener fails here, when the fragment is
            // attached, rather than on the first form change.
            formChangeListener = (ItemsLoadedListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFormChangeListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the screen each time the fragment starts, under the name from getTrackingName().
        AnalyticsUtil.getInstance().trackScreen(getTrackingName());
    }
    
    /**
     * Subclasses can override this to report the screen under another name.
     */
    protected String getTrackingName() {
        return "registration1";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_registration_email, container, false);

        privacyDisclaimerTextView = (TextView)v.findViewById(R.id.privacyDisclaimerTextView);
        // Makes links inside the disclaimer text respond to taps.
        privacyDisclaimerTextView.setMovementMethod(LinkMovementMethod.getInstance());

        emailEditText = (EditText)v.findViewById(R.id.registrationEmailEditText);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every edit, so the host gets an updated error list per keystroke; the
                // email is not stored in the account here.
                notifyFormChanged();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        generalConditionsYesButton = (RadioButton) v.findViewById(R.id.general_conditions_yes);
        generalConditionsNoButton = (RadioButton) v.findViewById(R.id.general_conditions_no);
        geolocalizationYesButton = (RadioButton) v.findViewById(R.id.geolocalization_yes);
        geolocalizationNoButton = (RadioButton) v.findViewById(R.id.geolocalization_no);
        profilingYesButton = (RadioButton) v.findViewById(R.id.profiling_yes);
        profilingNoButton = (RadioButton) v.findViewById(R.id.profiling_no);

        ((RadioGroup) v.findViewById(R.id.general_conditions_radio))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        notifyFormChanged();
                    }
                });
        ((RadioGroup) v.findViewById(R.id.geolocalization_radio))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        notifyFormChanged();
                    }
                });
        ((RadioGroup) v.findViewById(R.id.profiling_radio))
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        notifyFormChanged();

                    }
                });
        // Each consent error is shown on the "yes" answer of its question.
        generalConditionsError = generalConditionsYesButton;
        geolocalizationError = geolocalizationYesButton;
        profilingError = profilingYesButton;
        generalConditionsTextView = (TextView)v.findViewById(R.id.generalConditionsTextView);
        generalConditionsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGeneralConditions();
            }
        });

        // Restyles the disclaimer links with the green text colour, on the same view that already
        // has the link movement method set.
        new LinkStyler().styleLinks(privacyDisclaimerTextView, getResources().getColor(R.color.green_text));

        return v;
    }

    protected void notifyFormChanged() {
        // formChangeListener is set in onAttach(), which runs before onCreateView() registers the
        // listeners that call this.
        formChangeListener.onFormChanged(collectErrors());
    }

    /**
     * Builds errors in a fixed order: email, general conditions, geolocalization, profiling.
     * Example: a valid email, conditions yes, geolocalization no and no profiling answer gives two
     * errors, geolocalization then profiling.
     */
    private ArrayList<ErrorDisplayable> collectErrors() {
        ArrayList<ErrorDisplayable> errors = new ArrayList<ErrorDisplayable>();
        String email = emailEditText.getText().toString();

        if (!isValidEmail(email))
            errors.add(new TextFieldError(emailEditText, getString(R.string.registration_email_syntax_error)));

        // General conditions and geolocalization both need yes; a no, or no answer at all, counts
        // as an error.
        if (!generalConditionsYesButton.isChecked())
            errors.add(new TextFieldError(generalConditionsError, getString(R.string.registration_email_mandatory_condition)));


        if(!geolocalizationYesButton.isChecked())
            errors.add(new TextFieldError(geolocalizationError, getString(R.string.registration_email_yes_to_continue)));

        // Profiling accepts either answer and fails only when neither button is checked.
        if (!(profilingYesButton.isChecked() || profilingNoButton.isChecked()))
            errors.add(new TextFieldError(profilingError, getString(R.string.registration_email_select_value)));
        
        return errors;
    }

    private boolean isValidEmail(String email) {
        // The empty check short-circuits before the pattern runs; matches() needs the whole string
        // to fit, so leading or trailing spaces fail.
        return !email.isEmpty() && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public boolean validate() {
        // Runs before the check, so the account holds the email even when validation fails.
        updateAccountEmail();
        List<ErrorDisplayable> errors = collectErrors();
        if (errors.isEmpty()) {
            return true;
        }
        // Only the first error in collectErrors() order is shown, so an invalid email hides any
        // consent errors.
        errors.get(0).showError();
        return false;

    }

    private void updateAccountEmail() {
        account.setEmail(emailEditText.getText().toString());
    }

    private void openGeneralConditions() {
        // ACTION_VIEW with a web address lets the system pick an app to show the conditions page;
        // startActivity throws if no app can handle it.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://terms.example/CarSharing/condizioni.html"));
        startActivity(i);
    }
}
