/*
 * Shows one model passed in by the grid screen. onCreate reads the "modello" extra and showModel
 * fills the name, loads the side image and adds one inflated title-and-description view per detail
 * entry. The discover button logs an event and opens the model's details URL with ACTION_VIEW.
 */
package com.landadex.pista.carsharing.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.AnalyticsUtil;
import com.landadex.pista.carsharing.ImageLoadTask;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.model.ModelloFiat;

public class FiatWorldDetailActivity extends BaseActivity {

	private ModelloFiat model;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fiat_world_detail);
		// Clears the action bar title, while the up arrow stays enabled below.
		setTitle(null);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		Intent intent = getIntent();
		// Must be present: showModel dereferences the model without a null check.
		model = (ModelloFiat) intent.getSerializableExtra("modello");
		showModel();
	}

	@Override
	protected String getScreenName() {
		return "DO_NOT_TRACK_SCREEN";
	}
	
	private void showModel() {

		TextView nome = (TextView) findViewById(R.id.fiat_world_detail_nome);
		nome.setText(model.getNome());
		ImageView pictureImageView = (ImageView) findViewById(R.id.fiat_world_detail_image);
        new ImageLoadTask(pictureImageView).execute(model.getUrlIconaSide());
		LinearLayout testiDettaglio = (LinearLayout) findViewById(R.id.fiat_world_testi_dettaglio);
		// Detail views are appended in the list's order, below any views already in the container.
		for(ModelloFiat.DettaglioFiat dettaglio: model.getDettaglio()) {
			View dettaglioView = createDetailView(dettaglio);
			testiDettaglio.addView(dettaglioView);
		}
		
	}

	private View createDetailView(ModelloFiat.DettaglioFiat dettaglio) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// With a null parent, the root's layout_ attributes are not applied. addView then gives
		// the view the LinearLayout's default layout params.
		View view = inflater.inflate(R.layout.fiat_world_dettaglio, null);
		
		TextView titolo = ((TextView) view.findViewById(R.id.titolo));
		titolo.setText(dettaglio.getTitolo());
		TextView descrizione = ((TextView) view.findViewById(R.id.descrizione));
		descrizione.setText(dettaglio.getDescrizione());
		
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) { 
		case android.R.id.home:
			finish(); 
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * The public void (View) form is the signature Android requires for an android:onClick handler
	 * declared in a layout.
	 */
	public void onDiscoverMoreButtonClick(View view) {
		AnalyticsUtil.getInstance().trackEventWithoutValue("fiatWorld" , "discover_" + model.getNome());
		// Exceptions from building or starting the view intent, such as no app being able to
		// handle the URL, are logged and the screen stays open.
		try{
			Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(model.getUrlDettagli()));
			startActivity(i);
		} catch(Exception e) {
			Logger.error("***", e.getMessage());
		}	
	}

}
