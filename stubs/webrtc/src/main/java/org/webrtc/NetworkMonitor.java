// Stand-in for WebRTC (org.webrtc): no media engine runs here; plain Java objects that let the SDK code run.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/** Reports one network, Wi-Fi, to each observer once monitoring starts. */
public class NetworkMonitor {
    public interface NetworkObserver {
        void onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType connectionType);
    }

    private static final NetworkMonitor instance = new NetworkMonitor();
    private final List<NetworkObserver> observers = new ArrayList<>();

    public static NetworkMonitor getInstance() { return instance; }

    public synchronized void addObserver(NetworkObserver observer) { observers.add(observer); }

    public synchronized void removeObserver(NetworkObserver observer) { observers.remove(observer); }

    public synchronized void startMonitoring(android.content.Context context) {
        for (NetworkObserver observer : observers) {
            // Always Wi-Fi, unlike WebRTC, which reports the detected connection type.
            observer.onConnectionTypeChanged(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI);
        }
    }

    public synchronized void stopMonitoring() { }
}
