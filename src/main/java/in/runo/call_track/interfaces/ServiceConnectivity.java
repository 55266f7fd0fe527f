/*
 * Callbacks telling a listener that a service has initialized, connected or disconnected.
 */
package in.runo.call_track.interfaces;

public interface ServiceConnectivity {
    public void onServiceInitialized();
    public void onServiceConnected();
    public void onServiceDisconnected();
}
