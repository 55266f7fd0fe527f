/*
 * Plain snapshot of one document entry: its Uri, display name, last-modified time and MIME type
 * string, with the MIME type deciding whether it is a directory or a file.
 */
package in.runo.call_track.models;

import android.net.Uri;
import android.text.TextUtils;

public class CustomDocumentFile {
    private Uri uri;
    private String name;
    private long lastModified;
    private String rawType;

    public CustomDocumentFile(Uri uri, String name, long lastModified, String rawType) {
        this.uri = uri;
        this.name = name;
        this.lastModified = lastModified;
        this.rawType = rawType;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public long getLastModified() {
        return lastModified;
    }


    public boolean isDirectory() {
        return "vnd.android.document/directory".equals(this.rawType);
    }

    /**
     * A null or empty type counts as neither file nor directory, so both checks can be false.
     */
    public boolean isFile() {
        return !"vnd.android.document/directory".equals(this.rawType) && !TextUtils.isEmpty(this.rawType);
    }
}
