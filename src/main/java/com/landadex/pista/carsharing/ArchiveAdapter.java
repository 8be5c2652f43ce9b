/*
 * Fills one archive list row per rental, showing its date, distance in kilometres, duration and
 * cost. getView reuses a recycled row when it gets one and looks up the four text views on every
 * call, so the view fields only ever hold the row bound last.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.model.RentalDetail;

import java.util.List;

public class ArchiveAdapter extends ArrayAdapter<RentalDetail> {

    private List<RentalDetail> rentals;

    private TextView dateText;
    private TextView distanceText;
    private TextView durationText;
    private TextView costText;

    public ArchiveAdapter(Context context, List<RentalDetail> rentals) {
        super(context, 0, rentals);
        this.rentals = rentals;
    }

    @Override
    public int getCount() {
        return this.rentals.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when there is no recycled row; a recycled row is rebound below, so
            // every text view is set again.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.archive_list_item, parent, false);
        }

        dateText = (TextView) convertView.findViewById(R.id.archive_list_date_item);
        distanceText = (TextView) convertView.findViewById(R.id.archive_list_distance_item);
        durationText = (TextView) convertView.findViewById(R.id.archive_list_duration_item);
        costText = (TextView) convertView.findViewById(R.id.archive_list_cost_item);

        RentalDetail rental = rentals.get(position);

        // The end date wins whenever it is present, the start date is the fallback, and "-" is
        // shown when both are missing.
        if (rental.getDateEnd() != null && rental.getDateStart() != null) {
            dateText.setText(DateUtils.reformatDate(rental.getDateEnd()));
        } else {
            if (rental.getDateEnd() != null) {
                dateText.setText(DateUtils.reformatDate(rental.getDateEnd()));
            } else {
                if (rental.getDateStart() != null) {
                    dateText.setText(DateUtils.reformatDate(rental.getDateStart()));
                } else {
                    dateText.setText("-");
                }
            }
        }

        // The raw distance is divided by 1000 for the km label, so 12500 shows as "12.5km" and 0
        // as "0.0km".
        double d = rental.getDistanceTraveled() != 0 ? rental.getDistanceTraveled() / 1000D : 0D;

        distanceText.setText(Double.toString(d) + "km");
        durationText.setText(DateUtils.formatDuration(rental.getDuration()));
        // String.format uses the default locale, so the decimal separator follows it; 3.5 shows as
        // "3.50 €" where the separator is a point.
        costText.setText(String.format("%.2f", rental.getCost()) + " €");

        return convertView;
    }

}
