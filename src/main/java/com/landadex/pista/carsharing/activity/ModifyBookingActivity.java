/*
 * Shows a form for changing a booking's delivery and start dates, prefilled from the
 * "dataConsegna" and "dataInizio" extras. Tapping either date field opens a
 * DateTimePickerDialogFragment, which reports back through onDateSet with an index that names the
 * field to fill. The search button only shows a fixed "no solution" dialog, and both of its
 * buttons just dismiss it.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.StyledAlertBuilder;
import com.landadex.pista.carsharing.fragments.DateTimePickerDialogFragment;

public class ModifyBookingActivity extends BaseActivity implements View.OnClickListener, DateTimePickerDialogFragment.DateTimeCallback {

    private EditText deliveryDateEdit;
    private EditText startDateEdit;
    private Button searchButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_booking);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Expects the launching intent to carry extras. Both dates are shown exactly as the
        // strings that were passed in.
        Bundle bundle = getIntent().getExtras();
        deliveryDateEdit = (EditText)findViewById(R.id.ed_modify_booking_date_delivery);
        startDateEdit = (EditText)findViewById(R.id.ed_modify_booking_date_start);

        deliveryDateEdit.setText(bundle.getString("dataConsegna"));
        startDateEdit.setText(bundle.getString("dataInizio"));
        searchButton = (Button)findViewById(R.id.btn_create_booking);
        // The button uses the create-booking view id but is relabelled as a search.
        searchButton.setText(getResources().getString(R.string.label_btn_search));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoSolutionDialog();
            }
        });

        // Both fields share the activity's onClick, which tells them apart by view id.
        deliveryDateEdit.setOnClickListener(this);
        startDateEdit.setOnClickListener(this);

    }
    /**
     * Title and message are fixed strings. Neither button does more than close the dialog, so the
     * user stays on this form.
     */
    private void showNoSolutionDialog(){
        final StyledAlertBuilder builder = new StyledAlertBuilder(this);
        builder.setTitle("Nessuna soluzione");
        builder.setMessage("Il sistema non ha trovato auto per la tua posizione");
        builder.setPositiveButton("Lista Alternativa", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setNegativeButton("Modifica Criteri", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so this screen adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    protected String getScreenName() {
        return null;
    }


    /**
     * Shared by both date fields. 0 for the start field, 1 for the delivery field goes to the
     * picker as "resourceId_param" so it can report which field to fill; both field values go
     * with it, for the picker to start from.
     */
    @Override
    public void onClick(View v) {

        DateTimePickerDialogFragment dial = new DateTimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("resourceId_param", v.getId() == R.id.ed_modify_booking_date_start ? 0 : 1);
        args.putString("paramDateDelivery", deliveryDateEdit.getText().toString());
        args.putString(DateTimePickerDialogFragment.timeInsertKey, startDateEdit.getText().toString());
        dial.setArguments(args);
        dial.show(getFragmentManager(), "TAG");
    }

    @Override
    public void onDateSet(int fieldIndex, String day) {
        switch (fieldIndex) {
            case 0:
                startDateEdit.setText(day);
                break;
            case 1:
                deliveryDateEdit.setText(day);
                break;
            default:
                break;
        }
    }
}
