/*
 * Renders the map for a fleet view. It hides two menu items, frames the camera on every vehicle in
 * its list, animates to the user's location and draws the user marker with a fixed icon and
 * colour. The list starts empty, and setVehicle ignores its argument, so vehicles never enter it
 * through that method.
 */
package com.landadex.pista.carsharing.map;

import android.app.Activity;
import android.location.Location;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.MapBoundsUtils;
import com.landadex.pista.carsharing.UserLocationMarker;
import com.landadex.pista.carsharing.model.Veicolo;

import java.util.ArrayList;

public class FleetMapRenderer implements MapRenderer {
    private Activity activity;

    private UserLocationMarker overlay;
    private ArrayList<Veicolo> vehicles;

    public FleetMapRenderer(Activity activity, UserLocationMarker overlay) {
        this.activity = activity;
        this.vehicles = new ArrayList<>();
        this.overlay = overlay;
    }

    @Override
    public void configureMenu(Menu menu) {
        MenuItem noleggia = menu.findItem(R.id.action_noleggio);
        // Each item is hidden only when the menu contains it, because findItem returns null
        // otherwise.
        if (noleggia != null) noleggia.setVisible(false);

        MenuItem apriChiudi = menu.findItem(R.id.action_sos);
        if (apriChiudi != null) apriChiudi.setVisible(false);
    }

    @Override
    public LatLngBounds getBounds() {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (Veicolo vehicle : vehicles) {
            // Each vehicle position widens the box to include it.
            builder.include(vehicle.getPosition());
        }

        // With an empty list, build() would throw IllegalStateException, so no bounds (null) are
        // returned, as the single-vehicle renderer does before it has a vehicle.
        return vehicles.isEmpty() ? null : builder.build();
    }

    @Override
    public void zoomToLocation(GoogleMap map, Location location, int padding) {
        if (location != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
            // The box is padded around the single user point before the camera is moved.
            MapBoundsUtils.padBounds(builder, padding);

            // The 60 sp value becomes pixels through the scaled density and is truncated by the
            // cast. For example, at a scaled density of 2.0 it is 120 px.
            int mapPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 60.0f, activity.getResources()
                    .getDisplayMetrics());
            // animateCamera moves the view smoothly, where GoogleMapRenderer jumps.
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), mapPadding));
        }
    }

    @Override
    public void showPosition(GoogleMap googleMap, Location location) {
        drawPosition(googleMap, location);
    }

    @Override
    public void setVehicle(Veicolo vehicle) {
    }

    private void drawPosition(GoogleMap googleMap, Location location) {
        // The marker is moved first and restyled afterwards, on every call.
        overlay.update(location, googleMap);
        overlay.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.posizione_utente));
        overlay.setColor(activity.getResources().getColor(R.color.green_text));
    }
}
