/*
 * Binds a list of invoices to rows that show the invoice date, cost, tax and total. getView
 * inflates a fresh row for each position and fills it through a holder object, while item lookups
 * go through the base ArrayAdapter list passed in by the constructor. Clicks go to an
 * OnChooseListener set by setChooseListener.
 */
package com.landadex.pista.carsharing;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.activity.callback.OnChooseListener;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.Invoices;

import java.util.List;

public class InvoiceAdapter extends ArrayAdapter implements
        View.OnClickListener {

    private List<Invoices> invoices;
    private Context context;
    private OnChooseListener chooseListener;
    private InvoiceViewHolder viewHolder;
    private String label;

    /**
     * Returns the typed invoice from getInvoice, which reads the ArrayAdapter list given to the
     * constructor.
     */
    public Object getItem(int pos) {
        return getInvoice(pos);
    }

    public InvoiceAdapter(Context context, List<Invoices> objects, String label) {
        super(context, 0, objects);
        this.context = context;
        this.invoices = objects;
        this.label = label;
    }

    public void setChooseListener(OnChooseListener listener) {
        this.chooseListener = listener;
    }

    public View getView(final int pos, View convertView, ViewGroup parent) {
        // convertView is ignored and a new row is inflated every time, so each row gets its own
        // holder.
        convertView = LayoutInflater.from(getContext()).inflate(
                R.layout.booking_list_item, parent, false);
        viewHolder = new InvoiceViewHolder();
        viewHolder.dateText = (TextView) convertView.findViewById(R.id.txt_deposit);
        viewHolder.taxText = (TextView) convertView.findViewById(R.id.txt_time);
        viewHolder.costText = (TextView) convertView.findViewById(R.id.txt_vehicle_type);
        viewHolder.totalText = (TextView) convertView.findViewById(R.id.txt_tariffe_total);
        Invoices fattura = invoices.get(pos);
        try {
            if (fattura.getDateFattura() != null) {
                // The row shows day/month/year without zero padding, so the fifth day of the third
                // month shows as 5/3/ followed by the year.
                org.joda.time.DateTime dataFat = org.joda.time.format.ISODateTimeFormat.dateTimeParser().parseDateTime(fattura.getDateFattura());
                String s = dataFat.getDayOfMonth() + "/" + dataFat.getMonthOfYear() + "/" + dataFat.getYear();
                viewHolder.dateText.setText(s);
            }
        } catch (Exception e) {
            // A date that fails to parse is logged and the date view keeps its layout text, while
            // the amounts below are still filled.
            Logger.error("***", e.getMessage());
        }

        // Each amount is shown with two decimals in the default locale, followed by the euro sign.
        viewHolder.costText.setText(String.format("%.2f", fattura.getCostFattura()) + " €");
        viewHolder.taxText.setText(String.format("%.2f", fattura.getTaxFattura()) + " €");
        viewHolder.totalText.setText(String.format("%.2f", fattura.getTotalFattura()) + " €");

        return convertView;
    }

    @Override
    public int getCount() {
        return invoices.size();
    }

    public Invoices getInvoice(int pos) {
        return (Invoices) super.getItem(pos);
    }

    @Override
    public void onClick(View v) {

        // setChooseListener must have been called before a click reaches here.
        chooseListener.onChoose(v);
    }

    private class InvoiceViewHolder {
        TextView dateText;
        TextView costText;
        TextView taxText;
        TextView totalText;
    }

}
