/*
 * Checks the TPFiles plugin's save and open methods through a launched MainActivity, calling them
 * as the page does. Saving is observed through the shadowed content resolver, which records the
 * Downloads row inserted and the bytes written. Opening is observed through the next activity the
 * app starts.
 */
package com.sydelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

    private MainActivity a;

    @Before
    public void start() {
        // Each test gets a freshly started activity.
        a = Host.start(Host.launcher()).get();
    }

    @Test
    public void saveWritesTheDecodedFileToDownloadsUnderASafeName() throws Exception {
        ShadowContentResolver cr = shadowOf(a.getContentResolver());
        // The first row inserted into Downloads comes back as this URI, and registering a stream
        // for it captures the bytes the plugin writes.
        Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        cr.registerOutputStream(uri, written);

        JSONObject r = Host.call(a, "TPFiles", "save", new JSObject().put("filename", "q3/report:v2.pdf")
                .put("mime", "application/pdf").put("base64", Base64.encodeToString("%PDF-1.7".getBytes(), Base64.NO_WRAP)));
        assertEquals(uri.toString(), r.getJSONObject("data").getString("uri"));
        assertEquals("application/pdf", r.getJSONObject("data").getString("mime"));
        ContentValues row = cr.getInsertStatements().get(0).getContentValues();
        // The slash and the colon each become an underscore, so "q3/report:v2.pdf" is stored as
        // "q3_report_v2.pdf".
        assertEquals("q3_report_v2.pdf", row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals("%PDF-1.7", written.toString());
    }

    @Test
    public void saveRejectsMissingOrBrokenData() throws Exception {
        assertEquals("No data", Host.error(Host.call(a, "TPFiles", "save", new JSObject().put("filename", "a.pdf"))));
        // A single Base64 character carries only 6 bits, less than one byte, so decoding fails and
        // the plugin reports its generic save error.
        assertEquals("Couldn't save the file",
                Host.error(Host.call(a, "TPFiles", "save", new JSObject().put("filename", "a.pdf").put("base64", "A"))));
    }

    @Test
    public void openStartsAViewerWithAReadGrant() throws Exception {
        String uri = "content://media/external/downloads/7";
        assertTrue(Host.call(a, "TPFiles", "open", new JSObject().put("uri", uri).put("mime", "application/pdf"))
                .getBoolean("success"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
        assertEquals("application/pdf", view.getType());
        // The viewer can read the content URI only through this grant.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void openRejectsNoFileAndNoApp() throws Exception {
        assertEquals("No file", Host.error(Host.call(a, "TPFiles", "open", new JSObject())));
        // Makes starting an activity fail when nothing resolves the intent, so an unknown MIME
        // type reaches the plugin's no-app error.
        shadowOf(a.getApplication()).checkActivities(true);
        assertEquals("No app on this phone opens this file type", Host.error(Host.call(a, "TPFiles", "open",
                new JSObject().put("uri", "content://x/1").put("mime", "application/x-unknown"))));
    }
}
