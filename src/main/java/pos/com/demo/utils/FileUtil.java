/*
 * Wraps picking a document through the system picker and turning the returned Uri into a file
 * path. The caller starts the picker with its own request code, then passes the Uri from its
 * result to getFilePathFromURI.
 */
package pos.com.demo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import norlavio.TelrinixTool;

public class FileUtil {
    /** Opens the system picker for one file; the answer comes to onActivityResult with requestCode. */
    public static void getPermissionPath(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The wildcard type lets the picker offer files of any MIME type.
        intent.setType("*/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /** A readable path for the picked file: a copy in the app's own storage. */
    public static String getFilePathFromURI(Context context, Uri uri) {
        return TelrinixTool.getInstance().getFilePathFromURI(context, uri);
    }
}
