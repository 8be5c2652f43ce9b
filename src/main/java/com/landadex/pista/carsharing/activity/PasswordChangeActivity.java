/*
 * Lets the user set a new password in one of two modes, chosen by the "PREVIOUS_ACTIVITY" extra.
 * When the screen is opened from AccountActivity, it asks for the old password and allows
 * cancelling. Otherwise it runs in first-time mode, hides the old-password field and the cancel
 * button, and refuses to be left. Submitting clears field errors, validates, and either shows the
 * first error or starts a ChangePasswordTask with a loading dialog up. The task's PendingIntent
 * comes from ChangePasswordAlert. Text watchers on the new and repeat fields redraw tick or ko
 * icons on both fields at each edit, because whether the two match depends on both.
 */
package com.landadex.pista.carsharing.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AppStateManager;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.LoadingDialogHelper;
import com.landadex.pista.carsharing.helper.ErrorDisplayable;
import com.landadex.pista.carsharing.helper.TextFieldError;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.ChangePasswordTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class PasswordChangeActivity extends BaseActivity {
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText repeatPasswordField;
    private Button cancelButton;
    /**
     * Set to this activity at the start of onCreate, before the loading helper is built with it.
     */
    private Context context;
    private AppStateManager sessionManager;
    private LoadingDialogHelper progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // The title bar is hidden only in first-time mode. requestWindowFeature has to come before
        // setContentView, which is why it runs this early.
        if(!isFromAccount()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        progressDialog = new LoadingDialogHelper(context);
        setContentView(R.layout.activity_password_change);
        sessionManager = AppStateManager.getInstance(getApplicationContext());
        oldPasswordField = (EditText) findViewById(R.id.oldPassword);
        newPasswordField = (EditText) findViewById(R.id.newPassword);
        repeatPasswordField = (EditText) findViewById(R.id.repeatNewPassword);
        cancelButton = (Button) findViewById(R.id.passwordChangeButtonCancel);

        // Account mode: the old password and cancel are shown, and Up is enabled.
        if(isFromAccount()) {
            oldPasswordField.setVisibility(View.VISIBLE);
            cancelButton.setVisibility(View.VISIBLE);

            findViewById(R.id.password_change_text).setVisibility(View.GONE);

            ((TextView)findViewById(R.id.password_change_title)).setText(R.string.password_change_title);

            ((EditText)findViewById(R.id.newPassword)).setHint(R.string.password_change_new_password);
            ((EditText)findViewById(R.id.repeatNewPassword)).setHint(R.string.password_change_retype_new_password);

            this.setTitle(R.string.account_title);
            // Up is routed to onBackPressed, so it follows the same cancel rule as Back.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            oldPasswordField.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);

            ((TextView)findViewById(R.id.password_change_title)).setText(R.string.password_change_title_first_time);

            ((EditText)findViewById(R.id.newPassword)).setHint(R.string.password_change_new_password_first_time);
            ((EditText)findViewById(R.id.repeatNewPassword)).setHint(R.string.password_change_retype_new_password_first_time);
        }

        bindNewPasswordWatcher();
        bindRepeatPasswordWatcher();
    }

    public void onCancelButtonClick(View v) {
        attemptCancel();
    }

    public void onChangePasswordButtonClick(View v) {
        submitPasswordChange();
    }

    /**
     * Shared by the cancel button, Up and Back. Only account mode may leave; first-time mode shows
     * a toast and stays open.
     */
    protected void attemptCancel() {
        if(canCancel()) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.password_change_toast_cannot_cancel), Toast.LENGTH_SHORT).show();
        }
    }

    private boolean canCancel() {
        return isFromAccount();
    }

    /**
     * Re-read from the launching intent on every call. It is true only when the extra equals
     * AccountActivity's class name, so a missing extra means first-time mode.
     */
    private boolean isFromAccount() {
        Intent intentFrom = getIntent();
        String previousActivity = intentFrom.getStringExtra("PREVIOUS_ACTIVITY");
        return AccountActivity.class.getName().equals(previousActivity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                onBackPressed();
                handled = true;
                break;
            // Consumed without any action.
            case R.id.action_settings:
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void submitPasswordChange() {
        // Clears old messages first, so errors fixed since the last submit no longer show.
        clearErrors();

        // Errors are gathered in the order old, new, repeat, and only the first is shown. For
        // example, an empty old password together with a short new one shows only the old-password
        // error.
        List<ErrorDisplayable> errors = collectValidationErrors();
        if (errors.isEmpty()) {
            String oldPassword = oldPasswordField.getText().toString();
            // In first-time mode the stored access token is sent as the old password; it is
            // cleared from the app state only once the change succeeds, so a retry can send it again.
            if(!isFromAccount()) {
                oldPassword = AppStateManager.getInstance(this).getAccessToken();
            }
            // The new password is sent as typed, with no trimming.
            String newPassword = newPasswordField.getText().toString();

            ChangePasswordAlert alert = new ChangePasswordAlert(
                    R.string.password_change_alert_error_title,
                    R.string.password_change_alert_error_message,
                    DialogFactory.createNoOpClickListener()
            );

            // The loading dialog is shown before the task starts. ChangePasswordAlert hides it on
            // both success and error.
            progressDialog.showLoading();
            PendingIntent callback = alert.createPendingIntent(this);
            new ChangePasswordTask(oldPassword, newPassword, callback, this).doExecute();
        } else {
            errors.get(0).showError();
        }
    }

    private void onPasswordChanged() {
        sessionManager.setPasswordModified(false);
        Toast.makeText(this, getString(R.string.password_change_toast_success), Toast.LENGTH_LONG).show();
        // The result is set before finishing so the caller receives RESULT_OK. In first-time mode
        // the login flow (request code 53) then goes on to the save-credentials and tour gates.
        setResult(Activity.RESULT_OK, new Intent());

        finish();
    }

    public void clearErrors() {
        oldPasswordField.setError(null);
        newPasswordField.setError(null);
        repeatPasswordField.setError(null);
    }

    /**
     * @return empty list if valid
     */
    public List<ErrorDisplayable> collectValidationErrors() {
        // The old password is checked only in account mode, so in first-time mode this list holds
        // at most the new-password and mismatch errors.
        List<ErrorDisplayable> errors = new ArrayList<>();
        String oldPassword = oldPasswordField.getText().toString();
        // oldPassword è richiesta solo se si è già loggati
        if(isFromAccount() && oldPassword.isEmpty()) {
            errors.add(new TextFieldError(oldPasswordField,
                    getString(R.string.password_change_error_empty_old_password)));
        }

        // At most one message is added for the new password: the first rule it breaks.
        ErrorDisplayable newPasswordError = validateNewPassword(newPasswordField);
        if (newPasswordError != null) {
            errors.add(newPasswordError);
        }

        // A mismatch is added even when the new password already failed, though submit shows only
        // the first error.
        if (!passwordsMatch()) {
            errors.add(new TextFieldError(repeatPasswordField,
                    getString(R.string.password_change_error_new_passwords_mismatch)));
        }
        return errors;
    }

    private boolean passwordsMatch() {
        // Exact string comparison, with case and spaces included. Two empty fields count as a
        // match.
        return newPasswordField.getText().toString().equals(repeatPasswordField.getText().toString());
    }

    @Override
    public void onBackPressed() {
        attemptCancel();
    }

    @Override
    protected String getScreenName() {
        return "PASSWORD_CHANGE";
    }

    /**
     * Receiver for the change result. Success finishes the screen with RESULT_OK and then clears
     * session values. Errors hide the loading dialog and defer to the base handling.
     */
    private class ChangePasswordAlert extends DialogReceiver {
        public ChangePasswordAlert(int title, int text, DialogInterface.OnClickListener positive) {
            super(title, text, positive);
        }

        @Override
        public void handleResponse(Context context, Intent intent) {
            // onPasswordChanged runs first and finishes the screen; the dialog is hidden and the
            // tour id and the stored access token cleared afterwards.
            onPasswordChanged();
            progressDialog.hideDialog();
            sessionManager.clearTourId();
            sessionManager.setAccessToken(null);
        }

        @Override
        public void showError(Context context, Intent intent) {
            // The loading dialog is hidden before the base class's error handling runs.
            progressDialog.hideDialog();
            super.showError(context, intent);
        }
    }

    private ErrorDisplayable validateNewPassword(EditText editText) {
        String value = editText.getText().toString();
        // The rules are checked in order and the first failure wins. For example, "abc" fails the
        // length rule (3 < 8) and never reaches the complexity check.
        if (value == null || value.isEmpty()) {
            return new TextFieldError(editText,
                    getString(R.string.password_change_error_empty_new_password));
        }
        if (value.length() < 8) {
            return new TextFieldError(editText,
                    getString(R.string.password_change_error_new_password_too_short));
        }
        if (!matchesComplexity(value)) {
            return new TextFieldError(editText,
                    getString(R.string.password_change_error_invalid_new_password));
        }
        return null;
    }

    private boolean matchesComplexity(String value) {
        // The lookaheads need at least one digit, one ASCII lowercase letter and one ASCII
        // uppercase letter anywhere, and matches() covers the whole string. For example,
        // "Password1" passes, while "password1" fails for lack of an uppercase letter.
        Pattern pattern = Pattern.compile("((?=.*\\d)(?=.*[a-z])(?=.*[A-Z])).*");
        return pattern.matcher(value).matches();
    }

    private void bindNewPasswordWatcher() {
        newPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int icon = getNewPasswordIcon();
                // An empty field shows no icon at all.
                int shownIcon = s.length() == 0 ? 0 : icon;

                newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, shownIcon, 0);
                // The repeat icon is redrawn too, because editing this field can change whether
                // the two fields match.
                int repeatIcon = getRepeatPasswordIcon();
                repeatPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, repeatIcon, 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected int getNewPasswordIcon() {
        // Tick when every rule passes, ko for non-empty invalid text, and 0 (no drawable) when the
        // field is empty.
        return validateNewPassword(newPasswordField) == null ? R.drawable.ic_screen_tick
                : (!TextUtils.isEmpty(newPasswordField.getText().toString()) ? R.drawable.ic_screen_ko: 0);
    }

    private void bindRepeatPasswordWatcher() {
        repeatPasswordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // TODO da rivedere
                int icon = getRepeatPasswordIcon();
                // No icon while the field is empty. The new-password icon is then redrawn, which
                // keeps both fields in step.
                int shownIcon = s.length() == 0 ? 0 : icon;

                repeatPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, shownIcon, 0);
                int newIcon = getNewPasswordIcon();
                newPasswordField.setCompoundDrawablesWithIntrinsicBounds(0, 0, newIcon, 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    protected int getRepeatPasswordIcon() {
        // No icon while the repeat field is empty; then tick when both texts are equal, else ko.
        return TextUtils.isEmpty(repeatPasswordField.getText().toString()) ? 0 : (passwordsMatch() ? R.drawable.ic_screen_tick : R.drawable.ic_screen_ko);
    }
}
