/*
 * Exercises the content provider through a ContentResolver. It inserts, reads, updates and deletes
 * persons and transactions by URI, follows how a person's _amount and the transaction sum react to
 * open and paid transactions, and expects an IllegalArgumentException for an unknown path. The
 * expected lists assume that two persons, "Test Person 1" and "Test Person 2", exist before each
 * test.
 */
package com.syvevia.moneyborrowmanager;

import static com.syvevia.moneyborrowmanager.Screens.PERSON_1;
import static com.syvevia.moneyborrowmanager.Screens.addTransaction;
import static com.syvevia.moneyborrowmanager.Screens.column;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersonContentProviderTest {
    static final Uri PERSONS = PersonContentProvider.CONTENT_URI_PERSON;
    static final Uri TRANS = PersonContentProvider.CONTENT_URI_TRANSACTION;
    final ContentResolver resolver = Screens.context().getContentResolver();

    /**
     * Stores value.toString(), so numbers reach the provider as text, for example 60 as "60".
     */
    static ContentValues values(String key, Object value) {
        ContentValues cv = new ContentValues();
        cv.put(key, value.toString());
        return cv;
    }

    @Test
    public void servesPersonsAndTransactionsByUri() {
        // insert returns the URI of the new row, and its last path segment is the new _id.
        String pid = resolver.insert(PERSONS, values("_name", "Carl")).getLastPathSegment();
        Uri person = Uri.parse(PERSONS + "/" + pid);
        // The seeded persons come first because column sorts by _id.
        assertEquals("Test Person 1,Test Person 2,Carl", column(PERSONS, "_name", null));
        assertEquals("Carl", column(person, "_name", null));

        long t = addTransaction(Integer.parseInt(pid), 40, 1L, "tea", null);
        assertEquals("tea", column(Uri.parse(TRANS + "/" + t), "_comment", null));
        // A person's _amount follows the open transactions: one transaction of 40 gives 40,
        // updating it to 60 gives 60, and deleting it gives 0.
        assertEquals("40", column(person, "_amount", null));
        resolver.update(TRANS, values("_amount", 60), "_id=?", new String[]{"" + t});
        assertEquals("60", column(person, "_amount", null));
        // The sum URI returns the total over open transactions; the value is parsed as a double
        // and compared with zero tolerance.
        assertEquals(60, Double.parseDouble(column(PersonContentProvider.CONTENT_URI_TRANSACTION_SUM, "x", null)), 0);
        resolver.delete(TRANS, "_id=?", new String[]{"" + t});
        assertEquals("0", column(person, "_amount", null));

        resolver.update(PERSONS, values("_name", "Carla"), "_id=?", new String[]{pid});
        assertEquals("Carla", column(person, "_name", null));
        resolver.delete(PERSONS, "_id=?", new String[]{pid});
        assertEquals("Test Person 1,Test Person 2", column(PERSONS, "_name", null));
    }

    @Test
    public void amountsCountOnlyOpenTransactions() {
        // Person 1 gets 50, -20 and a 30 paid at time 5, and person 2 gets 7. Only unpaid rows
        // count, so person 1 shows 50 - 20 = 30 and the sum is 30 + 7 = 37.
        addTransaction(1, 50, 1L, null, null);
        long debt = addTransaction(1, -20, 1L, null, null);
        addTransaction(1, 30, 1L, null, 5L);
        addTransaction(2, 7, 1L, null, null);
        assertEquals("30", column(PERSON_1, "_amount", null));
        assertEquals(37, Double.parseDouble(column(PersonContentProvider.CONTENT_URI_TRANSACTION_SUM, "x", null)), 0);

        // Once the -20 is marked paid, only the 50 stays open for person 1.
        resolver.update(TRANS, values("_paid", 9), "_id=?", new String[]{"" + debt});
        assertEquals("50", column(PERSON_1, "_amount", null));
        // Deleting person 1's open rows brings them to 0 but leaves person 2 at 7.
        resolver.delete(TRANS, "_paid IS NULL AND _id_person=1", null);
        assertEquals("0", column(PERSON_1, "_amount", null));
        assertEquals("7", column(Uri.parse(PERSONS + "/2"), "_amount", null));
    }

    @Test(expected = IllegalArgumentException.class)
    public void unknownUriThrows() {
        // The path is under the provider's base URI but matches no table, so the query must throw.
        resolver.query(Uri.parse(PersonContentProvider.CONTENT_URI_BASE + "/nothing"), null, null, null, null);
    }
}
