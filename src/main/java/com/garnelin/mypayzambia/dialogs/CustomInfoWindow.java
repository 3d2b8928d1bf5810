package com.garnelin.mypayzambia.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.MapPoint;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Info window of a map marker: name, address and type of the MapPoint in the marker's tag. Markers
 * without a MapPoint show their title.
 */
public class CustomInfoWindow implements GoogleMap.InfoWindowAdapter {

    private Context context;

    public CustomInfoWindow(Context ctx) {
        context = ctx;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // null keeps the default window frame; only its contents are ours.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);

        TextView name = view.findViewById(R.id.info_name);
        TextView address = view.findViewById(R.id.info_address);
        TextView type = view.findViewById(R.id.info_type);

        Object tag = marker.getTag();
        if (tag instanceof MapPoint) {
            MapPoint point = (MapPoint) tag;
            name.setText(point.getName());
            address.setText(point.getAddress());
            type.setText(point.getType());
        } else {
            name.setText(marker.getTitle());
            address.setVisibility(View.GONE);
            type.setVisibility(View.GONE);
        }
        return view;
    }
}
