/*
 * Shows a grid of car models fetched in the background and opens a detail screen for the tapped
 * model. loadModels starts FiatWorldTask with a pending intent. When the list arrives,
 * ModelsResultHandler stores it in models and installs a ModelAdapter. The adapter inflates each
 * cell once and caches it. A grid tap passes the chosen ModelloFiat to FiatWorldDetailActivity as
 * the "modello" extra and logs an analytics event named after the model.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.DialogFactory;
import com.landadex.pista.carsharing.ImageLoadTask;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ModelloFiat;
import com.landadex.pista.carsharing.network.DialogReceiver;
import com.landadex.pista.carsharing.task.FiatWorldTask;

import java.util.ArrayList;
import java.util.List;

public class FiatWorldActivity extends BaseActivity {

	/**
	 * Null until ModelsResultHandler fills it. The grid has no adapter before then, so the click
	 * listener only reads it once it is set.
	 */
	public ArrayList<ModelloFiat> models;
	
	private GridView modelGrid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fiat_world);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		modelGrid = (GridView) findViewById(R.id.thumbGrid);
		final Activity activity = this;
		modelGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    	ModelloFiat modello = models.get(position);
		    	Intent intent = new Intent(activity, FiatWorldDetailActivity.class);
		    	intent.putExtra("modello", modello);
		    	activity.startActivity(intent);
		    	AnalyticsUtil.getInstance().trackEventWithoutValue("fiatWorld" , "vehicle_" + modello.getNome());
		    }
		});
		loadModels();
	}
	
	@Override
	protected String getScreenName() {
		return "fiatWorld";
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up arrow, enabled in onCreate, simply finishes this screen.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void loadModels() {
		ModelsResultHandler modelsHandler = new ModelsResultHandler(R.string.alert_error_title, R.string.alert_error_text, DialogFactory.createNoOpClickListener());
		modelsHandler.setListener(getHelper());
		PendingIntent modelsResultIntent = modelsHandler.createPendingIntent(this);
		// The result is delivered later through modelsResultIntent to
		// ModelsResultHandler.handleResponse.
		new FiatWorldTask(modelsResultIntent, this).doExecute();
	}

	private void showModels() {
		// A new adapter is created for each response, so its view cache matches the list it was
		// built from.
		modelGrid.setAdapter(new ModelAdapter(this, R.layout.fiat_world_item, models));
	}
	
	private class ModelAdapter extends BaseAdapter {
		
	    private Context context;
	    private int layoutResId;
	    private List<ModelloFiat> items;
	    /**
	     * Holds one inflated row per position and is sized from the list at construction. Each row
	     * is built once and then reused, and convertView is never used.
	     */
	    private View[] viewCache;

	    public ModelAdapter(Context context, int layoutResourceId, List<ModelloFiat> modelli) {
	        super();
	        this.context = context;
	        this.layoutResId = layoutResourceId;
	        this.items = modelli;
	        this.viewCache = new View[modelli.size()];
	    }

	    @Override
	    public int getCount() {
	        return items != null ? items.size() : 0;
	    }

	    @Override
	    public Object getItem(int position) {
	        return items.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View view = null;
	        // Example: the first request for position 2 inflates the row, starts its image load
	        // and caches it. Any later request for position 2 returns that same cached row.
	        if (this.viewCache[position] == null) {
	        	View row = null;
		        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
		        row = inflater.inflate(layoutResId, parent, false);
		        ImageView pictureImageView = (ImageView) row.findViewById(R.id.fiat_world_item_icona);
		        TextView titleTextView = (TextView) row.findViewById(R.id.fiat_world_item_nome);
		        ModelloFiat item = (ModelloFiat) getItem(position);
		        // The image load starts only when a row is first built, so scrolling back to a
		        // position does not fetch its icon again.
		        new ImageLoadTask(pictureImageView).execute(item.getUrlIconaFront());
		        titleTextView.setText(item.getNome());
		        this.viewCache[position] = row;
		        view = row;
	        } else {
	            if (this.viewCache[position] != null) {
	                view = this.viewCache[position];
	            }
	        }
	        return this.viewCache[position];
	    }
	}
	
	class ModelsResultHandler extends DialogReceiver {
		public ModelsResultHandler(int titleId, int errorTextId, DialogInterface.OnClickListener listener) {
			super(titleId, errorTextId, listener);
		}
		@Override
		public void handleResponse(Context context, Intent intent) {
			// An unchecked cast: the "data" extra must hold an ArrayList of ModelloFiat.
			// models.size() below also needs it to be non-null.
			models = (ArrayList<ModelloFiat>) intent.getSerializableExtra("data"); 
			Logger.debug("CarSharing", "Numero modelli ricevuti: " + models.size());
			showModels();
		}
	}

}
