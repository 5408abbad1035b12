package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.AddressAdapter;
import com.lormevio.accounting.data.AmountKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the place shown on a record (AddRecordActivity asks for the location permission first):
 * no place, the record's current place, or the device's last known position. The pick goes back
 * as "PARAM_LNG_LAT" ("lng,lat") and "PARAM_ADDRESS"; both are null for "no place".
 */
public class AddRecordLocationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The same keys carry the input and the result, so a caller reads back the names it sent.
     */
    private static final String EXTRA_LNG_LAT = "PARAM_LNG_LAT";
    private static final String EXTRA_ADDRESS = "PARAM_ADDRESS";

    private AddressAdapter adapter;

    public static Intent tryCreateView(Context context, String lngLat, String address) {
        Intent intent = new Intent(context, AddRecordLocationActivity.class);
        intent.putExtra(EXTRA_LNG_LAT, lngLat);
        intent.putExtra(EXTRA_ADDRESS, address);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_record_location);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("所在位置");
        // Both extras must be non-empty and lngLat must parse, or there is no current place.
        AmountKey current = toAddress(getIntent().getStringExtra(EXTRA_LNG_LAT), getIntent().getStringExtra(EXTRA_ADDRESS));
        adapter = new AddressAdapter(this, current, null);
        RecyclerView list = (RecyclerView) findViewById(R.id.location_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.location_ok).setOnClickListener(this);
        Location last = lastKnownLocation();
        if (last != null) {
            // Locale.US keeps the decimal point a dot; a comma would clash with the separator,
            // e.g. "12.500000,-3.250000".
            String lngLat = String.format(Locale.US, "%.6f,%.6f", last.getLongitude(), last.getLatitude());
            List<AmountKey> places = new ArrayList<>();
            places.add(new AmountKey(last.getLongitude(), last.getLatitude(), "当前位置", lngLat));
            adapter.setAddresses(places, true);
        }
    }

    private static AmountKey toAddress(String lngLat, String address) {
        if (TextUtils.isEmpty(lngLat) || TextUtils.isEmpty(address)) return null;
        // A value without a comma throws ArrayIndexOutOfBoundsException; it and
        // NumberFormatException end in null below.
        String[] parts = lngLat.split(",");
        try {
            return new AmountKey(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), address, address);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressLint("MissingPermission")
    private Location lastKnownLocation() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        try {
            // Only enabled providers, in the order the system lists them; the first one with any
            // fix wins, not the newest.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) return location;
            }
        } catch (SecurityException e) {
            logger.d("location not permitted", e);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        AmountKey selected = adapter.getSelectedAddress();
        Intent data = new Intent();
        if (selected != null) {
            // amount and rate are written back as longitude and latitude, the order they were
            // built in.
            data.putExtra(EXTRA_LNG_LAT, String.format(Locale.US, "%.6f,%.6f", selected.amount, selected.rate));
            data.putExtra(EXTRA_ADDRESS, selected.name);
        }
        // RESULT_OK even with no pick; both extras then read as null.
        setResult(RESULT_OK, data);
        finish();
    }
}
