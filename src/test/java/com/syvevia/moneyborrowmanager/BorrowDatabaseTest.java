/*
 * Checks the database upgrade from schema versions 1 and 2. For each one it builds an old database
 * by hand with one person and one transaction, then opens it through BorrowDatabase. It asserts
 * that the old values survive, that _paid and _reference now exist and are NULL for the old row,
 * and that the stored version is the current one.
 */
package com.syvevia.moneyborrowmanager;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BorrowDatabaseTest {

    @Test
    public void versionOneAndTwoGainPaidAndReferenceAndKeepTheirRows() {
        Context ctx = Screens.context();
        // Version 1 has no _paid column and version 2 has one, so the loop runs two different
        // upgrade paths.
        for (int version = 1; version <= 2; version++) {
            // Each pass starts from a new file rather than from the database the previous pass
            // upgraded.
            ctx.deleteDatabase(BorrowDatabase.DB_NAME);
            SQLiteDatabase old = ctx.openOrCreateDatabase(BorrowDatabase.DB_NAME, 0, null);
            old.execSQL("CREATE TABLE tperson (_id integer primary key autoincrement, _name text not null, _amount integer not null default 0)");
            old.execSQL("CREATE TABLE ttrans (_id integer primary key autoincrement, _id_person integer not null, _date DATETIME, _amount integer not null, _comment text"
                    + (version == 2 ? ", _paid DATETIME)" : ")"));
            old.execSQL("INSERT INTO tperson (_name, _amount) VALUES ('Old', 75)");
            old.execSQL("INSERT INTO ttrans (_id_person, _amount, _comment) VALUES (1, 75, 'kept')");
            // Stamps the old schema number, so BorrowDatabase opens the file as an older version.
            old.setVersion(version);
            old.close();

            SQLiteDatabase db = new BorrowDatabase(ctx).getWritableDatabase();
            Cursor c = db.rawQuery("SELECT p._name, t._amount, t._comment, t._paid, t._reference FROM ttrans t, tperson p", null);
            c.moveToFirst();
            // If the upgrade had not added _paid or _reference, the query would throw rather than
            // return two true isNull results.
            assertEquals("Old,75,kept,true,true", c.getString(0) + "," + c.getInt(1) + "," + c.getString(2) + "," + c.isNull(3) + "," + c.isNull(4));
            assertEquals(BorrowDatabase.DB_VERSION, db.getVersion());
            c.close();
            db.close();
        }
    }
}
