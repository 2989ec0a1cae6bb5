package app.start;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** The device's geocoder service: the address it finds, the same for every geocoder the app makes. */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    /**
     * Tests set this. When it is null, the geocoder finds nothing and returns an empty list.
     */
    public static volatile Address address;

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // maxResults is ignored, so at most the one address comes back.
        List<Address> found = new ArrayList<>();
        if (address != null) found.add(address);
        return found;
    }
}
