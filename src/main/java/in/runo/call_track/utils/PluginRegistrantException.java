/*
 * Unchecked exception whose fixed message says the plugin registrant callback was never set.
 */
package in.runo.call_track.utils;

public class PluginRegistrantException extends RuntimeException {
    public PluginRegistrantException() {
        super("PluginRegistrantCallback is not set." + " Did you forget to call MainService.setPluginRegistrant?");
    }
}
