/*
 * Shows alternative booking solutions as rows with deposit name, time range and vehicle type, each
 * with a button that reports clicks. getView inflates a new row for each position, binds it
 * through a holder and registers the adapter as the button's click listener. onClick then passes
 * the clicked button to the OnChooseListener given to setChooseListener.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.callback.OnChooseListener;
import com.landadex.pista.carsharing.logging.DateUtils;
import com.landadex.pista.carsharing.model.Solution;

import java.util.List;

public class SolutionAdapter extends ArrayAdapter implements
        View.OnClickListener {

    private List<Solution> solutions;
    private Context context;
    private OnChooseListener chooseListener;
    private SolutionViewHolder viewHolder;
    private String buttonText;

    /**
     * Returns the typed solution through getSolution, which reads the ArrayAdapter list given to
     * the constructor.
     */
    public Object getItem(int pos) {
        return getSolution(pos);
    }

    public SolutionAdapter(Context context, List<Solution> objects,
                           String buttonText) {
        super(context, 0, objects);
        this.context = context;
        this.solutions = objects;
        this.buttonText = buttonText;
    }

    public void setChooseListener(OnChooseListener listener) {
        this.chooseListener = listener;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call inflates and binds a fresh row.
        convertView = LayoutInflater.from(getContext()).inflate(
                R.layout.alternative_booking_list_item, parent, false);
        viewHolder = new SolutionViewHolder();
        viewHolder.depositText = (TextView) convertView.findViewById(R.id.txt_deposit_al);
        viewHolder.timeText = (TextView) convertView.findViewById(R.id.txt_time_al);
        viewHolder.vehicleTypeText = (TextView) convertView.findViewById(R.id.txt_vehicle_type_al);
        viewHolder.openCarButton = (Button) convertView.findViewById(R.id.btn_open_car_al);
        viewHolder.vehicleTypeLabel = (TextView) convertView.findViewById(R.id.lbl_vehicle_type_al);
        viewHolder.depositText.setText(solutions.get(pos).getDeposit().getName());
        // formatRange takes the solution's start and end together and builds one time label.
        viewHolder.timeText.setText(DateUtils.formatRange(solutions.get(pos).getDataStart(), solutions.get(pos).getDataEnd()));

        // INVISIBLE keeps the space of the type text and its label, so rows without a vehicle type
        // keep the same layout; the button text then stays as the layout sets it.
        if (solutions.get(pos).getVehicleType() == null) {
            viewHolder.vehicleTypeText.setVisibility(View.INVISIBLE);
            viewHolder.vehicleTypeLabel.setVisibility(View.INVISIBLE);
        } else {

            if (solutions.get(pos).isDaAutorizzare()) {
            }

            viewHolder.vehicleTypeText.setVisibility(View.VISIBLE);
            viewHolder.vehicleTypeLabel.setVisibility(View.VISIBLE);
            viewHolder.vehicleTypeText.setText(solutions.get(pos).getVehicleType().getLabel());
            viewHolder.openCarButton.setText(this.buttonText);
        }
        // Registered for every row, including those without a vehicle type; the listener receives
        // only the button view, not pos.
        viewHolder.openCarButton.setOnClickListener(this);
        return convertView;
    }

    @Override
    public int getCount() {
        return solutions.size();
    }

    public Solution getSolution(int pos) {
        return (Solution) super.getItem(pos);
    }

    @Override
    public void onClick(View v) {

        // setChooseListener must be called before any button can be clicked.
        chooseListener.onChoose(v);
    }

    private class SolutionViewHolder {
        TextView depositText;
        TextView timeText;
        TextView vehicleTypeText;
        TextView vehicleTypeLabel;
        Button openCarButton;
    }

}
