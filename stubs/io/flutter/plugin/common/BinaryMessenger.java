// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack: the engine is a host
// program. Only the members that the app and its plugins call, and what the start and the Dart side need.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/**
 * Sends binary messages to the other side of a channel and takes the messages sent to this side.
 */
public interface BinaryMessenger {
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        /** A null reply means the other side has no handler for the message or did not implement it. */
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
