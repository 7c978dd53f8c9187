/*
 * Reverse-geocodes the LocationInfo passed under extra "13" on the IntentService worker thread and
 * reports through the ResultReceiver in extra "RECEIVER". It asks the platform Geocoder, in the
 * default locale, for one match at the stored latitude and longitude. It then writes an address
 * line into that same LocationInfo and sends it back under "13" with code 1. Code 2 goes out only
 * when the first match is null; an empty or null list, or an IOException, sends nothing.
 */
package com.priratra.services.get;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.priratra.model.LocationInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class IntentGetAddress extends IntentService {
    public IntentGetAddress() {
        super(IntentGetAddress.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent!=null) {
            final ResultReceiver resultReceiver = intent.getParcelableExtra("RECEIVER");
            LocationInfo locationInfo = intent.getParcelableExtra("13");
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());

            List<Address> addresses = null;

            try {
                addresses = geocoder.getFromLocation(locationInfo.getLatitude(), locationInfo.getLongitude(), 1);

            // The geocoder may return null when no backend service is available
            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                if (address != null) {
                    if (address.getAddressLine(0) != null) {
                        locationInfo.setAddress(address.getAddressLine(0));

                    }
                    if (locationInfo.getAddress() == null) {
                        if (address.getAddressLine(1) != null)
                            locationInfo.setAddress(address.getAddressLine(1));
                        else
                            locationInfo.setAddress("Getting Address...");
                    }
                    if (resultReceiver != null) {
                        Bundle resultData = new Bundle();
                        resultData.putParcelable("13", locationInfo);
                        resultReceiver.send(1, resultData);
                    }
                }
                    else{
                if (resultReceiver != null) {
                    resultReceiver.send(2, null);
                }
            }}
            } catch (IOException ioException) {

            }

        }
    }
}
