// Stands in for the phone's geocoding service behind android.location.Geocoder: place names are
// looked up in the gazetteer ${stubs.dir}/data/places.csv.
package stubs.geocoder;

import android.location.Address;
import android.location.Geocoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGazetteerGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
            double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) throws IOException {
        // A null name throws NullPointerException here, and bounds outside ±90 latitude or ±180
        // longitude are not checked, unlike Android's Geocoder, which throws
        // IllegalArgumentException for both.
        String wanted = locationName.toLowerCase(Locale.ROOT);
        List<Address> addresses = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stubs.dir"), "data", "places.csv"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#") || addresses.size() >= maxResults) {
                continue;
            }
            String[] f = line.split(",");
            String name = f[0].toLowerCase(Locale.ROOT);
            double latitude = Double.parseDouble(f[1]);
            double longitude = Double.parseDouble(f[2]);
            if ((name.contains(wanted) || wanted.contains(name))
                    && latitude >= lowerLeftLatitude && latitude <= upperRightLatitude
                    && longitude >= lowerLeftLongitude && longitude <= upperRightLongitude) {
                Address address = new Address(Locale.getDefault());
                address.setLatitude(latitude);
                address.setLongitude(longitude);
                address.setAddressLine(0, f[3]);
                address.setAddressLine(1, f[4]);
                addresses.add(address);
            }
        }
        return addresses;
    }
}
