// Stand-in for androidx.core.content.FileProvider (androidx core is served only as an AAR).
// Only getUriForFile: a content Uri for the given authority whose path is the file's absolute path.
// It is not a ContentProvider, so nothing serves the Uri.
package androidx.core.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
    }
}
