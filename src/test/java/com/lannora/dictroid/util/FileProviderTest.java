/*
 * Follows the Support row of AboutActivity to the email intent it starts, then reads the attached
 * content URI back through the ContentResolver the way a receiving app would. It reads the display
 * name first with query and then the bytes with openInputStream, and compares them with the file
 * of the same name in the app's cache directory. First-run install and debug settings are set up
 * before About is built.
 */
package com.lannora.dictroid.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lannora.dictroid.framework.FirstRunForTests;
import com.lannora.dictroid.ui.AboutActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's files shared with other apps through its FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class FileProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSupportEmailAttachesTheSetupInformationThroughTheProvider() throws Exception {
        FirstRunForTests.install(context);
        // Turned on before the activity is built, so About is created with debug settings already
        // enabled.
        UserPreferences.getInstance(context).setDebugSettingsEnabled(true);
        final Activity about = Robolectric.buildActivity(AboutActivity.class, new Intent(context, AboutActivity.class)).setup().get();
        final ListView list = about.findViewById(android.R.id.list);
        // Rows are built directly through getView instead of read from laid-out children; each row
        // titled Support is clicked.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            final TextView title = row.findViewById(android.R.id.title);
            // The null check skips rows with no title view; contentEquals compares the
            // CharSequence without converting it.
            if (title != null && "Support".contentEquals(title.getText())) {
                list.performItemClick(row, i, i);
            }
        }
        final Intent email = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        final Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority and the cache/ path point at the file checked at the end.
        assertEquals("content://com.lannora.hanping.app.lite.files/cache/Information-about-your-setup.txt", attachment.toString());

        // as the email app reads it
        try (Cursor cursor = context.getContentResolver().query(attachment, null, null, null, null)) {
            // The query must return a row for the attachment.
            assertTrue(cursor.moveToFirst());
            assertEquals("Information-about-your-setup.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        }
        final ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(attachment)) {
            // Copies the whole stream into memory.
            in.transferTo(read);
        }
        // The bytes served through the provider must match this file's contents, compared as UTF-8
        // text.
        final File written = new File(context.getCacheDir(), "Information-about-your-setup.txt");
        assertEquals(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8),
                read.toString(StandardCharsets.UTF_8.name()));
    }
}
