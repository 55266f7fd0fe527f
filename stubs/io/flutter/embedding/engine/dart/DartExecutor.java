// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.embedding.engine.dart;

import android.content.res.AssetManager;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.view.FlutterCallbackInformation;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The engine's two ends of its channels: the platform's messenger, which the app and its plugins
 * use, and the Dart side's, which the example or a test uses as the Dart code would. A message sent
 * on one end reaches the handler that the other end set for that channel, and is answered with null
 * when there is none, as the engine does.
 */
public class DartExecutor {
    private final Map<String, BinaryMessenger.BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessenger.BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger platformMessenger = new End(platformHandlers, dartHandlers);
    private final BinaryMessenger dartMessenger = new End(dartHandlers, platformHandlers);

    public BinaryMessenger getBinaryMessenger() {
        return platformMessenger;
    }

    public BinaryMessenger getDartMessenger() {
        return dartMessenger;
    }

    /** Ends the isolate: no message reaches either side any more. */
    public void shutDown() {
        platformHandlers.clear();
        dartHandlers.clear();
    }

    /** Runs the Dart function of the callback on this engine. */
    public void executeDartCallback(DartCallback dartCallback) {
        dartCallback.callbackHandle.dartFunction.accept(dartMessenger);
    }

    /** A Dart function to run; there is no bundle to load it from here, so only its handle is kept. */
    public static class DartCallback {
        public final FlutterCallbackInformation callbackHandle;

        public DartCallback(AssetManager androidAssetManager, String pathToBundle, FlutterCallbackInformation callbackHandle) {
            this.callbackHandle = callbackHandle;
        }
    }

    private static class End implements BinaryMessenger {
        private final Map<String, BinaryMessageHandler> ownHandlers;
        private final Map<String, BinaryMessageHandler> otherHandlers;

        End(Map<String, BinaryMessageHandler> ownHandlers, Map<String, BinaryMessageHandler> otherHandlers) {
            this.ownHandlers = ownHandlers;
            this.otherHandlers = otherHandlers;
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryReply reply = callback != null ? callback : ignored -> { };
            BinaryMessageHandler handler = otherHandlers.get(channel);
            if (handler == null) {
                reply.reply(null);
                return;
            }
            // As in the engine, a message is answered once, on the main thread.
            AtomicBoolean answered = new AtomicBoolean();
            handler.onMessage(message, answer -> {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    throw new IllegalStateException("A reply to " + channel + " must be sent on the main thread");
                }
                if (answered.getAndSet(true)) {
                    throw new IllegalStateException("A reply to " + channel + " was sent already");
                }
                reply.reply(answer);
            });
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            if (handler == null) {
                ownHandlers.remove(channel);
            } else {
                ownHandlers.put(channel, handler);
            }
        }
    }
}
