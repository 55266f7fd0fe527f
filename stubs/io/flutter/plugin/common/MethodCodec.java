// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Turns method calls and their results into binary messages and back.
 */
public interface MethodCodec {
    ByteBuffer encodeMethodCall(MethodCall methodCall);

    MethodCall decodeMethodCall(ByteBuffer methodCall);

    ByteBuffer encodeSuccessEnvelope(Object result);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Gives the result of a success envelope; throws FlutterException for an error envelope. */
    Object decodeEnvelope(ByteBuffer envelope);
}
