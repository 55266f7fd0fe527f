package in.runo.call_track.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import in.runo.call_track.models.CustomDocumentFile;
import in.runo.call_track.models.CustomPattern;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton for the call recordings folder and the look-ups in it. The folder is kept in the
 * SHARED_PREF_CALL_TRACK preferences: its path and, when it was picked with the system's folder
 * picker, its tree URI, whose files are listed through the ContentResolver.
 */
public class FileHelper {
    private static final String TAG = "CT:FileHelper";
    private static volatile FileHelper _instance = null;

    /**
     * Dates and times that recorder apps put in a recording's name, tried in this order. A run of
     * digits is matched whole, so part of a phone number is never read as a date.
     */
    private static final CustomPattern[] RECORDING_TIME_PATTERNS = {
            new CustomPattern(Pattern.compile("(?<!\\d)(\\d{8}_\\d{6})(?!\\d)"), "yyyyMMdd_HHmmss"),
            new CustomPattern(Pattern.compile("(?<!\\d)(\\d{6}_\\d{6})(?!\\d)"), "yyMMdd_HHmmss"),
            new CustomPattern(Pattern.compile("(?<!\\d)(\\d{14})(?!\\d)"), "yyyyMMddHHmmss"),
            new CustomPattern(Pattern.compile("(?<!\\d)(\\d{4}-\\d{2}-\\d{2} \\d{2}-\\d{2}-\\d{2})(?!\\d)"), "yyyy-MM-dd HH-mm-ss")
    };

    private static final String[] DOCUMENT_PROJECTION = {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,      // 0
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,     // 1
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,    // 2
            DocumentsContract.Document.COLUMN_MIME_TYPE         // 3
    };

    private FileHelper() {
    }

    public static FileHelper getFileHelper() {
        if (_instance == null) {
            synchronized (FileHelper.class) {
                if (_instance == null) {
                    _instance = new FileHelper();
                }
            }
        }
        return _instance;
    }

    /**
     * The root of the phone's shared storage, where recorder apps keep their folders.
     */
    public String getExternalFileDirectoryNew() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /**
     * The stored folder, else the folder that the installed recorder app, or the phone's maker,
     * records into.
     */
    public String getCallTrackFolder() {
        String folder = getPreferences().getString(Constants.CALL_RECORDING_FOLDER_PATH, null);
        if (folder != null) {
            return folder;
        }
        return getExternalFileDirectoryNew() + File.separator + getRecorderFolder();
    }

    public void setCallTrackFolder(String folder) {
        getPreferences().edit().putString(Constants.CALL_RECORDING_FOLDER_PATH, folder).apply();
    }

    public void setCallTrackFolderUri(Uri uri) {
        getPreferences().edit().putString(Constants.CALL_RECORDING_FOLDER_URI, uri.toString()).apply();
    }

    /**
     * The recording of a call: a file in folderName (the stored folder when empty) whose name
     * carries the number and whose time, read from its name or else its last change, lies within the
     * call, ACCEPTED_TIME_DIFF either side. Times are in milliseconds. The nearest one to the call's
     * start gives its path, or its document URI; null when none matches.
     */
    public String getFilename(String folderName, String number, long callTime, long callDuration) {
        String digits = number.replaceAll("\\D", "");
        // The last ten digits, so a country code on either side does not matter.
        if (digits.length() > 10) {
            digits = digits.substring(digits.length() - 10);
        }
        if (digits.isEmpty()) {
            return null;
        }
        long from = callTime - Constants.ACCEPTED_TIME_DIFF;
        long to = callTime + callDuration + Constants.ACCEPTED_TIME_DIFF;
        CustomDocumentFile nearest = null;
        long nearestDiff = Long.MAX_VALUE;
        for (CustomDocumentFile file : listFiles(TextUtils.isEmpty(folderName) ? getCallTrackFolder() : folderName)) {
            if (!file.isFile() || !file.getName().replaceAll("[\\s-]", "").contains(digits)) {
                continue;
            }
            long time = getRecordingTime(file);
            if (time >= from && time <= to && Math.abs(time - callTime) < nearestDiff) {
                nearest = file;
                nearestDiff = Math.abs(time - callTime);
            }
        }
        if (nearest == null) {
            LogUtils.getInstance().d(TAG, "No recording found for the call at " + callTime);
            return null;
        }
        Uri uri = nearest.getUri();
        return ContentResolver.SCHEME_FILE.equals(uri.getScheme()) ? uri.getPath() : uri.toString();
    }

    /**
     * The names of the stored folder's files that were last changed today.
     */
    public List<String> getTodayFiles() {
        Calendar startOfDay = Calendar.getInstance();
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        List<String> todayFiles = new ArrayList<>();
        for (CustomDocumentFile file : listFiles(getCallTrackFolder())) {
            if (file.isFile() && file.getLastModified() >= startOfDay.getTimeInMillis()) {
                todayFiles.add(file.getName());
            }
        }
        return todayFiles;
    }

    /**
     * Deletes the file at a path or a document URI; true when it is gone, false when it could not be
     * deleted or was not there.
     */
    public Boolean deleteFile(String path) {
        if (path.startsWith(ContentResolver.SCHEME_CONTENT + ":")) {
            try {
                return DocumentsContract.deleteDocument(getContext().getContentResolver(), Uri.parse(path));
            } catch (FileNotFoundException e) {
                LogUtils.getInstance().e(TAG, e.toString());
                return false;
            }
        }
        return new File(path).delete();
    }

    private List<CustomDocumentFile> listFiles(String folder) {
        List<CustomDocumentFile> files = new ArrayList<>();
        String treeUri = getPreferences().getString(Constants.CALL_RECORDING_FOLDER_URI, null);
        if (treeUri != null && folder.equals(Uri.parse(treeUri).getEncodedPath())) {
            // The folder picked on Android 11 and later: its children through the documents
            // provider that granted it.
            Uri tree = Uri.parse(treeUri);
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            try (Cursor cursor = getContext().getContentResolver().query(children, DOCUMENT_PROJECTION, null, null)) {
                while (cursor != null && cursor.moveToNext()) {
                    files.add(new CustomDocumentFile(DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)),
                            cursor.getString(1), cursor.getLong(2), cursor.getString(3)));
                }
            }
        } else {
            File[] children = new File(folder).listFiles();
            if (children != null) {
                for (File child : children) {
                    files.add(new CustomDocumentFile(Uri.fromFile(child), child.getName(), child.lastModified(),
                            child.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream"));
                }
            }
        }
        return files;
    }

    private long getRecordingTime(CustomDocumentFile file) {
        for (CustomPattern customPattern : RECORDING_TIME_PATTERNS) {
            Matcher matcher = customPattern.getPattern().matcher(file.getName());
            if (matcher.find()) {
                SimpleDateFormat format = new SimpleDateFormat(customPattern.getDateTimeFormat(), Locale.US);
                format.setLenient(false);
                try {
                    return format.parse(matcher.group(1)).getTime();
                } catch (ParseException ignored) {
                    // Digits that are not a date: the next pattern, or the last change.
                }
            }
        }
        return file.getLastModified();
    }

    private String getRecorderFolder() {
        PackageManager packageManager = getContext().getPackageManager();
        if (CommonUtils.isCubeCallRecorderInstalled(packageManager)) {
            return Constants.RECORDINGS_DIRECTORY_CUBE_CALL_RECORDER;
        }
        if (CommonUtils.isAutoCallRecorderInstalled(packageManager)) {
            return Constants.RECORDINGS_DIRECTORY_AUTO_CALL_RECORDER;
        }
        switch (Build.MANUFACTURER.toLowerCase(Locale.ROOT)) {
            case "xiaomi":
                return Constants.RECORDINGS_DIRECTORY_XIAOMI;
            case "huawei":
                return Constants.RECORDINGS_DIRECTORY_HUAWEI;
            case "realme":
                return Constants.RECORDINGS_DIRECTORY_REALME;
            case "oppo":
                return Constants.RECORDINGS_DIRECTORY_OPPO;
            case "vivo":
                return Constants.RECORDINGS_DIRECTORY_VIVO;
            case "oneplus":
                return Constants.RECORDINGS_DIRECTORY_ONEPLUS;
            default:
                // Samsung's folder, which is also taken for any other maker.
                return Constants.RECORDINGS_DIRECTORY_SAMSUNG;
        }
    }

    private Context getContext() {
        return ContextHolder.getApplicationContext();
    }

    private SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(Constants.SHARED_PREF_CALL_TRACK, Context.MODE_PRIVATE);
    }
}
