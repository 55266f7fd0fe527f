/*
 * Checks the FileProvider registered under the fileprovider authority. The app's log file and
 * files in its internal files directory get content URIs whose streams return the same bytes as
 * the file on disk. A file on external storage gets no URI.
 */
package in.runo.call_crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import in.runo.call_track.utils.LogUtils;
import in.runo.example.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyFileProviderTest {
    private static final String AUTHORITY = "in.runo.call_crm.fileprovider";
    private final Application application = RuntimeEnvironment.getApplication();

    /**
     * Maps the file to a content URI through the authority, checks the scheme, then reads the
     * whole stream through the content resolver; try-with-resources closes the stream even when
     * reading fails.
     */
    private String readBack(File file) throws Exception {
        Uri uri = FileProvider.getUriForFile(application, AUTHORITY, file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = application.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void sharesTheAppsFilesAndRefusesOthers() throws Exception {
        // Starting the app creates the log file that LogUtils reports, which the next lines read
        // directly and through the provider.
        DartSide.start();
        File logFile = new File(LogUtils.getInstance().getLogFilePath());
        assertEquals(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8), readBack(logFile));

        File recording = new File(application.getFilesDir(), "call.m4a");
        Files.write(recording.toPath(), "recording".getBytes(StandardCharsets.UTF_8));
        assertEquals("recording", readBack(recording));

        // The external storage root lies outside the paths the provider shares, so getUriForFile
        // throws IllegalArgumentException for it.
        File outside = new File(Environment.getExternalStorageDirectory(), "other.m4a");
        assertThrows(IllegalArgumentException.class, () -> FileProvider.getUriForFile(application, AUTHORITY, outside));
    }
}
