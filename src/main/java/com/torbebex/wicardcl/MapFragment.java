/*
 * Shows a map screen that mirrors the live dashboard: a speed readout from the host's data logger,
 * lever and CVT values copied from views on the host activity, and an OpenStreetMap view with a
 * single marker at the logged GPS position. onViewCreated must run first, since it binds every
 * view field and creates the map controller. updateLabels and addPositionMarker depend on that
 * setup and read the host's current values each time they run. A longitude of exactly zero is
 * treated throughout as having no position fix.
 */
package com.torbebex.wicardcl;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapFragment  extends Fragment {
    View rootView;
    MapView mapView;
    AppState host;
    GeoPoint position;
    MapController mapController;
    /**
     * Marker overlay currently on the map, kept so the next addPositionMarker call can remove it
     * before adding its replacement; null until the first marker is drawn.
     */
    ItemizedIconOverlay<OverlayItem> positionOverlay;
    /**
     * Number of addPositionMarker calls left before the map is re-centered; zero means the next
     * call with a fix re-centers.
     */
    public int centerCountdown = 0;
    /**
     * Stores the shared app state; every reading, and the activity used for view lookups, comes
     * through it.
     */
    public MapFragment(AppState mapHost) {
        host = mapHost;
    }
    public TextView speedText;
    public TextView leverText;
    public TextView cvtText;
    public TextView leverLabel;
    public TextView cvtLabel;
    ImageButton naviButton;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_scrolling_map, container, false);
    }
    /**
     * Copies the data logger's current speed, and the CVT and lever texts shown on the activity's
     * own views, into this screen's copies so the values match the main dashboard. Needs the text
     * fields bound by onViewCreated.
     */
    void updateLabels(){
        speedText.setText(""+host.dataLogger.speed);
        TextView origCvtText = host.activity.findViewById(R.id.tv_menu1_cvt);
        cvtText.setText(origCvtText.getText());
        TextView origLeverText = host.activity.findViewById(R.id.tv_menu1_lever);
        leverText.setText(origLeverText.getText());
    }
    void addPositionMarker(){
        // A longitude of exactly zero is taken as no fix yet, so nothing is drawn or moved.
        if(host.dataLogger.longitude != 0) {
            position = new GeoPoint(host.dataLogger.latitude, host.dataLogger.longitude);
            // re-center the map only every few updates
            if (centerCountdown == 0) {
                // Re-centers on the first call with a fix and then on every sixth call: the
                // counter is set to 5 here and the next five calls count it down. For example,
                // calls 1 and 7 re-center, while calls 2 through 6 only move the marker.
                centerCountdown = 5;
                mapController.setCenter(position);
            }
            else centerCountdown--;
            // Builds a fresh one-item overlay on every call rather than moving the existing
            // marker.
            final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
            items.add(new OverlayItem("Here", "You are here", position)); // Lat/Lon decimal degrees
            //the overlay
            ItemizedIconOverlay<OverlayItem> mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(items,
                    this.getResources().getDrawable(R.drawable.marker_default),
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                        // Both gesture callbacks return false, so taps and long presses on the
                        // marker are not consumed and pass through to the map.
                        @Override
                        public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                            return false;
                        }

                        @Override
                        public boolean onItemLongPress(final int index, final OverlayItem item) {
                            return false;
                        }
                    },this.host.activity);
            // Each call replaces the previous single-marker overlay in the manager.
            if (positionOverlay != null) mapView.getOverlayManager().remove(positionOverlay);
            positionOverlay = mMyLocationOverlay;
            mapView.getOverlayManager().add(mMyLocationOverlay);
            // Redraws the map so the swapped overlay becomes visible.
            mapView.invalidate();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = view;
        try {
            speedText =(TextView)rootView.findViewById(R.id.map_speed);
            cvtText = (TextView)rootView.findViewById(R.id.map_cvt);
            cvtLabel = (TextView)rootView.findViewById(R.id.map_cvt_txt);
            leverText = (TextView)rootView.findViewById(R.id.map_lever);
            leverLabel = (TextView)rootView.findViewById(R.id.map_lever_txt);
            naviButton = (ImageButton)rootView.findViewById(R.id.map_navi_btn);
            TextView origCvtLabel  = (TextView)host.activity.findViewById(R.id.textView3_cvt);
            cvtLabel.setText(origCvtLabel.getText());
            TextView origLeverLabel  = (TextView)host.activity.findViewById(R.id.textView3);
            leverLabel.setText(origLeverLabel.getText());
            naviButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    host.showToast(host.activity.getResources().getString(R.string.soon));
                }
            });

            // osmdroid sends this user agent with tile requests, so it is set before the map view
            // is configured to load tiles.
            Configuration.getInstance().setUserAgentValue(host.activity.getApplication().getPackageName());
            mapView = (MapView) rootView.findViewById(R.id.osmmap);
            mapView.setTileSource(TileSourceFactory.MAPNIK);
            mapView.setBuiltInZoomControls(true);

            // The controller has to exist before addPositionMarker below, which uses it to center
            // the map.
            mapController = (MapController) mapView.getController();
            mapController.setZoom(15);
            // With a fix, addPositionMarker centers on it immediately because centerCountdown
            // starts at zero. Without a fix, the map is centered on a fixed fallback point and no
            // marker is drawn.
            if (host.dataLogger.longitude != 0) {
                host.logMessage("long:"+host.dataLogger.longitude+" lat:"+host.dataLogger.latitude);
                position = new GeoPoint(host.dataLogger.latitude, host.dataLogger.longitude);
                addPositionMarker();
            }else{
                //default
                position = new GeoPoint(51500000, -150000);
                mapController.setCenter(position);
            }
            host.logMessage("map");
        }catch(Exception e){
            // Any failure while binding views or setting up the map is logged with an se: prefix,
            // and fields not yet reached stay null.
            host.logMessage("se:"+e.toString());
        }
    }
}
