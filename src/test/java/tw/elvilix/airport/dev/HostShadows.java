package tw.elvilix.airport.dev;

import android.location.Address;
import android.location.Geocoder;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** Stand-ins for device services that Robolectric lacks (see the README). */
public final class HostShadows {
    private HostShadows() {}

    /** The device's DNS: android.net.Network resolves through the JVM, which the hosts file steers. */
    @Implements(android.net.Network.class)
    public static class DeviceDns extends ShadowNetwork {
        @Implementation
        protected InetAddress[] getAllByName(String host) throws UnknownHostException {
            return InetAddress.getAllByName(host);
        }
    }

    /** The device's WebView has a service-worker controller; this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorker {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** The device's geocoding service: it answers with the results, or the error, a test sets. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static List<Address> results;
        static String error;

        @Implementation
        protected static boolean isPresent() { return true; }

        @Implementation
        protected void getFromLocationName(String name, int max, double lowerLeftLatitude, double lowerLeftLongitude,
                double upperRightLatitude, double upperRightLongitude, Geocoder.GeocodeListener listener) {
            if (error != null) listener.onError(error);
            else listener.onGeocode(results.subList(0, Math.min(max, results.size())));
        }

        static Address place(String name, double latitude, double longitude) {
            Address address = new Address(Locale.TAIWAN);
            address.setFeatureName(name);
            address.setAddressLine(0, name);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            return address;
        }
    }
}
