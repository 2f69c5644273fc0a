/*
 * Saves files for the web layer and opens them. save decodes base64 on a background thread and
 * writes the file to Downloads: through MediaStore on API 29 and later, or to the app's external
 * Downloads folder exposed through a FileProvider before that. It resolves with a content URI and
 * MIME type, which open takes back to launch a viewer. Both calls check the page origin first.
 */
package com.sydelin;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Save a file handed over as base64 to Downloads and open it.
 *
 *  API 29+: MediaStore.Downloads, scoped storage, no permission needed.
 *  Older: the app's own external Downloads folder, shared through the FileProvider.
 */
@CapacitorPlugin(name = "TPFiles")
public class FilesPlugin extends Plugin {

    @PluginMethod
    public void save(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        final String filename = call.getString("filename", "download");
        final String mime = call.getString("mime", "application/octet-stream");
        final String b64 = call.getString("base64");
        if (b64 == null) { call.reject("No data"); return; }
        // Characters not allowed in file names become underscores, so "q3/report:v2.pdf" becomes
        // "q3_report_v2.pdf".
        final String name = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Decoding and writing run off the calling thread, and the call is resolved or rejected
        // from the worker.
        new Thread(() -> {
            try {
                // Malformed base64 throws IllegalArgumentException, which is caught below as a
                // save failure.
                byte[] data = Base64.decode(b64, Base64.DEFAULT);
                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentResolver cr = getContext().getContentResolver();
                    ContentValues cv = new ContentValues();
                    cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                    cv.put(MediaStore.Downloads.MIME_TYPE, mime);
                    cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                    // insert returns null when the provider refuses the row.
                    if (uri == null) throw new Exception("Couldn't create file");
                    try (OutputStream os = cr.openOutputStream(uri)) {
                        os.write(data);
                    }
                } else {
                    // getExternalFilesDir needs no storage permission, unlike the public Downloads path.
                    File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    File target = new File(dir, name);
                    // An existing file with the same name in this folder is overwritten.
                    try (FileOutputStream os = new FileOutputStream(target)) {
                        os.write(data);
                    }
                    // The authority must match a FileProvider declared for this package, with this
                    // folder covered by its paths; otherwise getUriForFile throws.
                    uri = FileProvider.getUriForFile(getContext(),
                            getContext().getPackageName() + ".fileprovider", target);
                }
                JSObject r = new JSObject();
                r.put("uri", uri.toString());
                r.put("mime", mime);
                call.resolve(r);
            } catch (Exception e) {
                call.reject("Couldn't save the file", e);
            }
        }).start();
    }

    @PluginMethod
    public void open(PluginCall call) {
        if (!TpOrigin.isSite(this)) { call.reject("Not allowed from this page"); return; }
        String uriStr = call.getString("uri");
        String mime = call.getString("mime", "*/*");
        if (uriStr == null) { call.reject("No file"); return; }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(uriStr), mime)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            call.reject("No app on this phone opens this file type");
        }
    }
}
