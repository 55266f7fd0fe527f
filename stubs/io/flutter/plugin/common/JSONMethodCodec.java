// Stand-in for the Flutter embedding (io.flutter.*), which these machines lack.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Method calls as UTF-8 JSON text: a call is {"method": name, "args": arguments}, a success envelope
 * [result] and an error envelope [code, message, details]. Decoded values are org.json's: a list is a
 * JSONArray, a map a JSONObject, a whole number an Integer when it fits, else a Long.
 */
public final class JSONMethodCodec implements MethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    @Override
    public ByteBuffer encodeMethodCall(MethodCall methodCall) {
        try {
            JSONObject map = new JSONObject();
            map.put("method", methodCall.method);
            map.put("args", JSONObject.wrap(methodCall.arguments));
            return encode(map);
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    @Override
    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            JSONObject map = (JSONObject) decode(message);
            return new MethodCall(map.getString("method"), unwrapNull(map.opt("args")));
        } catch (JSONException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid method call", e);
        }
    }

    @Override
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return encode(new JSONArray().put(JSONObject.wrap(result)));
    }

    @Override
    public ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails) {
        return encode(new JSONArray().put(errorCode).put(JSONObject.wrap(errorMessage)).put(JSONObject.wrap(errorDetails)));
    }

    @Override
    public Object decodeEnvelope(ByteBuffer envelope) {
        try {
            JSONArray array = (JSONArray) decode(envelope);
            if (array.length() == 1) {
                return unwrapNull(array.opt(0));
            }
            throw new FlutterException(array.getString(0), (String) unwrapNull(array.opt(1)), unwrapNull(array.opt(2)));
        } catch (JSONException | ClassCastException e) {
            throw new IllegalArgumentException("Invalid envelope", e);
        }
    }

    private static ByteBuffer encode(Object json) {
        return ByteBuffer.wrap(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object decode(ByteBuffer message) throws JSONException {
        byte[] bytes = new byte[message.remaining()];
        message.get(bytes);
        return new JSONTokener(new String(bytes, StandardCharsets.UTF_8)).nextValue();
    }

    private static Object unwrapNull(Object value) {
        return value == JSONObject.NULL ? null : value;
    }
}
