// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.plugin.common;

/**
 * An error reply of a method call, as decoded from its envelope.
 */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
