package com.syvevia.moneyborrowmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test helpers: data through the provider, and waiting for the support loaders. */
final class Screens {
    static final Uri PERSON_1 = Uri.parse(PersonContentProvider.CONTENT_URI_PERSON + "/1");

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Support loaders load on a background thread: idle the main looper until the data is there. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Confirms a dialog; its button posts the click to the main looper. */
    static void confirm(AlertDialog dlg) {
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static long addTransaction(int person, int amount, long date, String comment, Long paid) {
        ContentValues cv = new ContentValues();
        cv.put("_id_person", person);
        cv.put("_amount", amount);
        cv.put("_date", date);
        cv.put("_comment", comment);
        cv.put("_paid", paid);
        Uri uri = context().getContentResolver().insert(PersonContentProvider.CONTENT_URI_TRANSACTION, cv);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** One column of the rows that the selection picks, as text. */
    static String column(Uri uri, String column, String selection, String... args) {
        Cursor c = context().getContentResolver().query(uri, new String[]{column}, selection, args, "_id");
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(sb.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        return sb.toString();
    }

    /** The text of a view in the bound row at pos. */
    static String rowText(ListView list, int pos, int viewId) {
        return ((TextView) list.getAdapter().getView(pos, null, list).findViewById(viewId)).getText().toString();
    }
}
