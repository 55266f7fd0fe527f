/*
 * Tests the plugin's call-recording methods over the "in.runo.call_track" channel: matching a
 * recording to a call by number and time, listing today's files, deleting, storing a folder picked
 * as a documents tree, and compressing audio. Before each test the Dart side is started, the
 * folder that the plugin reports is created, and four empty recordings are written with chosen
 * names and last-change times. The compression tests run the machine's ffmpeg, ffprobe and mkfifo
 * programs.
 */
package in.runo.call_track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import in.runo.example.DartSide;

import io.flutter.plugin.common.JSONMethodCodec;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    private static final String CHANNEL = "in.runo.call_track";
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private DartSide dart;
    private File folder;
    /**
     * Rounded down to a whole second, so 1_700_000_000_123 becomes 1_700_000_000_000; a time
     * written into a name with seconds, or passed on as callTime / 1000, then loses nothing.
     */
    private final long now = System.currentTimeMillis() / 1000 * 1000;
    private final long yesterdaysCall = now - DAY;
    /**
     * Thirty minutes before now, the call time written into today's recording name.
     */
    private final long todaysCall = now - 30 * 60 * 1000L;

    /** Recordings of two numbers: yesterday's and today's with the time in their names, and one without. */
    @Before
    public void makeRecordings() throws Exception {
        dart = DartSide.start();
        folder = new File((String) dart.call(CHANNEL, "getCallRecordingsTrackFolder", null));
        // mkdirs gives true only if the folder did not exist yet, so each test has to start
        // without it.
        assertTrue(folder.mkdirs());
        // The name holds yesterday's call time, but its last change is a minute later, so a match
        // shows whether the name's time wins over the file time.
        record("9876500001_" + format("yyyyMMdd_HHmmss", yesterdaysCall) + ".m4a", yesterdaysCall + 60_000);
        // The number is written with a country code and spaces, in the shorter yyMMdd date form.
        record("Call recording +91 98765 00001_" + format("yyMMdd_HHmmss", todaysCall) + ".m4a", now);
        // No time in the name, so only its last change, now, can time it.
        record("9876500002.amr", now);
        record("9876500002 " + format("yyyy-MM-dd HH-mm-ss", yesterdaysCall) + ".mp3", yesterdaysCall);
    }

    private static String format(String pattern, long time) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private void record(String name, long lastModified) throws Exception {
        File file = new File(folder, name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(lastModified));
    }

    /**
     * Arguments go in the order folder path, number, call start in whole seconds (as an int),
     * duration in seconds.
     */
    private Object recordedCallPath(String channel, String number, long callTime, int durationSeconds) {
        return dart.call(channel, "getRecordedCallPath",
                new JSONArray().put(folder.getPath()).put(number).put((int) (callTime / 1000)).put(durationSeconds));
    }

    @Test
    public void findsTheRecordingOfACall() throws Exception {
        assertEquals(Environment.getExternalStorageDirectory().getPath(), dart.call(CHANNEL, "getExternalDirectoryPath", null));
        // The dialled form "+919876500001" is expected to match the spaced "+91 98765 00001" in
        // the name.
        assertEquals(new File(folder, "Call recording +91 98765 00001_" + format("yyMMdd_HHmmss", todaysCall) + ".m4a").getPath(),
                recordedCallPath(CHANNEL, "+919876500001", todaysCall, 90));
        // Three hours ago is near neither of this number's recordings, yesterday's or thirty
        // minutes ago.
        assertNull(recordedCallPath(CHANNEL, "9876500001", now - 3 * 60 * 60 * 1000L, 90));

        dart.call(CHANNEL, "startCallTrackService", new JSONArray().put("9999900000").put(dart.dispatcherHandle).put(7));
        dart.idleMainLooper();
        // After the service starts, the background channel answers the same method; a 60 s call
        // that began a minute ago ends now, when the .amr file last changed.
        assertEquals(new File(folder, "9876500002.amr").getPath(), recordedCallPath(DartSide.BACKGROUND_CHANNEL, "9876500002", now - 60_000, 60));
    }

    @Test
    public void aRecordingMatchesByNumberAndByTheTimeInItsNameOrItsLastChange() throws Exception {
        // The time in the name, not the last change a minute later, and only this number's.
        assertEquals(new File(folder, "9876500001_" + format("yyyyMMdd_HHmmss", yesterdaysCall) + ".m4a").getPath(),
                recordedCallPath(CHANNEL, "9876500001", yesterdaysCall - 3_000, 1));
        // Recordings exist at this time, but none carries this number.
        assertNull(recordedCallPath(CHANNEL, "9876500003", yesterdaysCall, 60));
        // Past the accepted four seconds either side of the call.
        assertNull(recordedCallPath(CHANNEL, "9876500001", yesterdaysCall - 5_000, 0));
        // Five seconds after the name's time, with no duration to cover the gap.
        assertNull(recordedCallPath(CHANNEL, "9876500001", yesterdaysCall + 5_000, 0));
        // A name without a date is timed by its last change.
        assertNull(recordedCallPath(CHANNEL, "9876500002", now - 60_000, 50));
        // Above, a 50 s call that began a minute ago ends 10 s before the .amr file's last change,
        // so nothing matches; here the .mp3 name's time equals the call start.
        assertEquals(new File(folder, "9876500002 " + format("yyyy-MM-dd HH-mm-ss", yesterdaysCall) + ".mp3").getPath(),
                recordedCallPath(CHANNEL, "9876500002", yesterdaysCall, 10));
    }

    @Test
    public void listsTodaysFilesAndDeletesOne() {
        JSONArray today = (JSONArray) dart.call(CHANNEL, "getTodayFiles", null);
        // Of the four files, two changed today: today's "Call recording" file and the .amr file.
        assertEquals(2, today.length());
        assertTrue(today.toString().contains("9876500002.amr"));

        File recording = new File(folder, "9876500002.amr");
        assertEquals(true, dart.call(CHANNEL, "deleteRecordingFile", new JSONArray().put(recording.getPath())));
        assertFalse(recording.exists());
        // The second delete finds no file and answers false.
        assertEquals(false, dart.call(CHANNEL, "deleteRecordingFile", new JSONArray().put(recording.getPath())));
    }

    @Test
    public void thePickedFolderIsStoredAndListedThroughItsDocumentsProvider() throws Exception {
        // The stub documents provider resolves "primary:" plus the folder's name under the
        // shared-storage folder, so this relies on the folder sitting directly there.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + folder.getName());
        assertEquals(true, dart.call(CHANNEL, "setCallRecordingsTrackFolder", new JSONArray().put(tree.toString())));

        ShadowActivity activity = shadowOf((Activity) dart.activity.get());
        ShadowActivity.IntentForResult picker = activity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The picker result carries the persistable grant flags along with the tree.
        activity.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));

        // Once a tree is stored, the reported folder is the tree URI's encoded path, not a file
        // path.
        assertEquals(tree.getEncodedPath(), dart.call(CHANNEL, "getCallRecordingsTrackFolder", null));
        assertEquals(2, ((JSONArray) dart.call(CHANNEL, "getTodayFiles", null)).length());
        // An empty folder path makes the lookup go through the stored tree, so the answer is a
        // content URI, and deleting by that URI removes the file.
        String recording = (String) dart.call(CHANNEL, "getRecordedCallPath",
                new JSONArray().put("").put("9876500002").put((int) (now / 1000) - 60).put(60));
        assertTrue(recording.startsWith("content://com.android.externalstorage.documents/tree/"));
        assertEquals(true, dart.call(CHANNEL, "deleteRecordingFile", new JSONArray().put(recording)));
        assertFalse(new File(folder, "9876500002.amr").exists());
    }

    @Test
    public void compressesARecordingToMonoAt8kHz() throws Exception {
        File wav = new File(folder, "call 1.wav");
        File compressed = new File(folder, "call 1.m4a");
        // Two seconds of a 440 Hz tone, in stereo at 44.1 kHz.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=frequency=440:duration=2:sample_rate=44100",
                "-ac", "2", wav.getPath()).inheritIO().start().waitFor());

        assertEquals(true, dart.call(CHANNEL, "compressAudio", new JSONArray().put(wav.getPath()).put(compressed.getPath())));
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=channels,sample_rate",
                "-of", "csv=p=0", compressed.getPath()).start();
        // ffprobe prints the fields in its own order, sample rate first, so "8000,1" means 8 kHz
        // and one channel.
        assertEquals("8000,1", new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());

        // A missing input is answered false rather than with an error.
        assertEquals(false, dart.call(CHANNEL, "compressAudio", new JSONArray().put(new File(folder, "missing.wav").getPath()).put(compressed.getPath())));
    }

    @Test
    public void aCompressionThatOutrunsTheMinuteIsAnsweredFalseOnce() throws Exception {
        File input = new File(folder, "slow.wav");
        // A named pipe makes ffmpeg block on reading until a writer opens it and then closes it.
        assertEquals(0, new ProcessBuilder("mkfifo", input.getPath()).start().waitFor());
        List<Object> replies = new ArrayList<>();
        // Invoked directly over the messenger so that every reply, not just the first, lands in
        // replies.
        new MethodChannel(dart.activity.get().getFlutterEngine().getDartExecutor().getDartMessenger(), CHANNEL, JSONMethodCodec.INSTANCE)
                .invokeMethod("compressAudio", new JSONArray().put(input.getPath()).put(new File(folder, "slow.m4a").getPath()), new MethodChannel.Result() {
                    public void success(Object result) {
                        replies.add(result);
                    }

                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        replies.add(errorCode);
                    }

                    public void notImplemented() {
                        replies.add(DartSide.NOT_IMPLEMENTED);
                    }
                });
        // ffmpeg waits for the recording's data while the minute passes; then the data ends.
        try (FileOutputStream recording = new FileOutputStream(input)) {
            // Opening the pipe for writing blocks until ffmpeg has it open; the main looper then
            // moves 61 s of fake time while ffmpeg still waits, and closing the stream ends its
            // input.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        }
        // Waits for ffmpeg to exit, so that its completion callback has run before the last reply
        // is checked.
        ProcessHandle.current().children().forEach(ffmpeg -> ffmpeg.onExit().join());
        DartSide.pause(500);
        dart.idleMainLooper();
        // Exactly one reply: the timeout's false, with nothing more once ffmpeg finishes.
        assertEquals(List.of(false), replies);
    }
}
