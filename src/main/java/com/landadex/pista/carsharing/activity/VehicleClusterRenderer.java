package com.landadex.pista.carsharing.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.model.Veicolo;

/**
 * Draws Veicolo markers with a state icon, and draws cluster markers from one inflated layout that
 * shows cluster.getSize() as text.
 */
public class VehicleClusterRenderer extends DefaultClusterRenderer<Veicolo> {

	private View clusterView;
	private Activity activity;
	
	public VehicleClusterRenderer(Activity context, com.google.android.gms.maps.GoogleMap map,
			com.google.maps.android.clustering.ClusterManager<Veicolo> clusterManager) {
		super(context, map, clusterManager);
		
		// Inflated once and reused for every cluster bitmap.
		clusterView = context.getLayoutInflater().inflate(R.layout.map_cluster, null);
		activity = context;
	}

	@Override
	protected boolean shouldRenderAsCluster(com.google.maps.android.clustering.Cluster cluster) {
		// Returns true only when getSize() exceeds 2: 2 gives false, 3 gives true.
		return cluster.getSize() > 2;
	}
	
	@Override
	protected void onClusterItemRendered(Veicolo item, com.google.android.gms.maps.model.Marker marker) {
		super.onClusterItemRendered(item, marker);
		item.setNumeroPosti((int) item.getVehicleModel().getNumberOfSeats());
		// The order sets priority: rented beats booked, booked beats LOW_CHARGE, and anything else
		// is available. getVehicleState must not be null at this point.
		int resId = item.isNoleggiata() ? R.drawable.noleggio_attivo : 
			item.isPrenotata() ? R.drawable.prenotata :
				item.getVehicleState().equalsIgnoreCase("LOW_CHARGE") ? 
					R.drawable.v_low_charge: R.drawable.disponibile;
		Bitmap bm = BitmapFactory.decodeResource(activity.getResources(), resId);
		marker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bm));
	}

	@Override
	protected void onBeforeClusterItemRendered(Veicolo item, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
		super.onBeforeClusterItemRendered(item, markerOptions);
	}

	@Override
	protected void onBeforeClusterRendered(com.google.maps.android.clustering.Cluster<Veicolo> cluster, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
		super.onBeforeClusterRendered(cluster, markerOptions);
		
		// The count is set before measuring, so that the text view is measured with it; the view
		// is measured at exactly the cluster image size, and the bitmap size is taken from the
		// measured size. Layout must also run before draw.
		TextView txt = (TextView) clusterView.findViewById(R.id.text);
		txt.setText(String.valueOf(cluster.getSize()));
		clusterView.measure(
				             View.MeasureSpec.makeMeasureSpec(activity.getResources().getDimensionPixelSize(R.dimen.map_cluster_image_w), View.MeasureSpec.EXACTLY),
				             View.MeasureSpec.makeMeasureSpec(activity.getResources().getDimensionPixelSize(R.dimen.map_cluster_image_h), View.MeasureSpec.EXACTLY)
				            );
		
		Bitmap bm = Bitmap.createBitmap(clusterView.getMeasuredWidth(), clusterView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		
		clusterView.layout(0, 0, 
							clusterView.getMeasuredWidth(), 
							clusterView.getMeasuredHeight()
							);
		clusterView.draw(canvas);
		
		markerOptions.icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(bm));
		markerOptions.anchor(0.25f, 1.0f);
	}
}
