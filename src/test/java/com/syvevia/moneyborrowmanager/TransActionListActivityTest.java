/*
 * Tests the person screen for person 1, which has two open transactions, 150 on an older date and
 * 200 on a newer one, plus a paid 999 that must stay off the list. It covers the header and the
 * newest-first rows, and opening a tapped row's details. It also covers the action mode that
 * checking rows starts, with its paid, delete and change date actions. Renaming and deleting the
 * person and the history screen of paid rows complete the set. Each test starts after the loader
 * has shown the two open rows.
 */
package com.syvevia.moneyborrowmanager;

import static com.syvevia.moneyborrowmanager.Screens.PERSON_1;
import static com.syvevia.moneyborrowmanager.Screens.addTransaction;
import static com.syvevia.moneyborrowmanager.Screens.column;
import static com.syvevia.moneyborrowmanager.Screens.confirm;
import static com.syvevia.moneyborrowmanager.Screens.rowText;
import static com.syvevia.moneyborrowmanager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TransActionListActivityTest {
    static final Uri TRANS = PersonContentProvider.CONTENT_URI_TRANSACTION;
    /**
     * Ids of the two open rows, used to find which stored row an action changed.
     */
    long older, newer;
    TransActionListActivity a;

    @Before
    public void openPerson() throws Exception {
        older = addTransaction(1, 150, 1000000000000L, "rent", null);
        newer = addTransaction(1, 200, 1500000000000L, "car", null);
        // This row is paid, so it counts neither in the list nor in the 350 total; it is the only
        // row the history screen shows.
        addTransaction(1, 999, 1600000000000L, "old debt", 1600000000001L);
        // The person is passed as a URI extra under the item type key that the screen reads.
        Intent intent = new Intent().putExtra("vnd.android.cursor.item/person", PERSON_1);
        a = Robolectric.buildActivity(TransActionListActivity.class, intent).setup().get();
        // Two rows, not three, because the paid row is filtered out.
        waitFor(() -> a.list.getCount() == 2);
    }

    String header(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the check box of the bound row at pos, as a user does. */
    void check(int pos) {
        // getView binds a new view for pos, so the click goes through the same check box listener
        // that a visible row has.
        a.list.getAdapter().getView(pos, null, a.list).findViewById(R.id.trans_check).performClick();
    }

    @Test
    public void showsOpenTransactionsNewestFirstAndOpensTheTappedOne() {
        assertEquals("Test Person 1", header(R.id.person_name));
        // 350 = 150 + 200; the paid 999 is not counted.
        assertEquals("350", header(R.id.person_amount));
        // Row 0 holds the newer date, which shows that rows are sorted newest first.
        assertEquals(DateUtils.formatDateTime(a, 1500000000000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR),
                rowText(a.list, 0, R.id.trans_date));
        assertEquals("200", rowText(a.list, 0, R.id.trans_amount));
        assertEquals("car", rowText(a.list, 0, R.id.trans_comment));
        assertEquals("rent", rowText(a.list, 1, R.id.trans_comment));

        a.list.performItemClick(null, 1, a.list.getItemIdAtPosition(1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TransactionDetails.class.getName(), next.getComponent().getClassName());
        // The details screen receives the URI of the tapped row, here the older one at position 1.
        assertEquals(TRANS + "/" + older, next.getExtras().get("vnd.android.cursor.item/transaction").toString());
    }

    @Test
    public void checkingRowsTitlesTheActionModeWithTheirSum() {
        // Checking both rows titles the action mode with 200 + 150 = 350. Unchecking row 0 (200)
        // leaves 150, and unchecking the last row ends the action mode and clears the field.
        check(0);
        check(1);
        assertEquals("350", a.actionmode.getTitle().toString());
        check(0);
        assertEquals("150", a.actionmode.getTitle().toString());
        check(1);
        assertNull(a.actionmode);
    }

    @Test
    public void paidRowsLeaveTheList() throws Exception {
        check(0);
        // Marking row 0, the newer 200, as paid removes it from the list and lowers the header to
        // 150. The row stays in storage with _paid set, and the action mode closes.
        a.actionmode.getMenu().performIdentifierAction(R.id.item_paid, 0);
        waitFor(() -> a.list.getCount() == 1);
        assertEquals("150", header(R.id.person_amount));
        assertEquals("1", column(TRANS, "count(*)", "_id=? AND _paid IS NOT NULL", "" + newer));
        assertNull(a.actionmode);
    }

    @Test
    public void deletedRowsAreGone() throws Exception {
        check(1);
        // Deleting row 1, the older 150, removes it from storage and leaves 200.
        a.actionmode.getMenu().performIdentifierAction(R.id.item_delete, 0);
        waitFor(() -> a.list.getCount() == 1);
        assertEquals("200", header(R.id.person_amount));
        assertEquals("", column(TRANS, "_id", "_id=?", "" + older));
    }

    @Test
    public void changedDateIsStoredAndReSorts() throws Exception {
        check(1);
        a.actionmode.getMenu().performIdentifierAction(R.id.action_change_date, 0);
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May. The year 2030 moves the older row ahead
        // of the newer one in newest-first order.
        dpd.updateDate(2030, 4, 6);
        confirm(dpd);
        waitFor(() -> rowText(a.list, 0, R.id.trans_comment).equals("rent"));
        Calendar c = Calendar.getInstance();
        // _date is stored as epoch milliseconds; read back through Calendar, whose months are also
        // zero-based, it gives the picked day.
        c.setTimeInMillis(Long.parseLong(column(TRANS, "_date", "_id=?", "" + older)));
        assertEquals(2030, c.get(Calendar.YEAR));
        assertEquals(4, c.get(Calendar.MONTH));
        assertEquals(6, c.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void renameStoresTheNewName() {
        shadowOf(a).clickMenuItem(R.id.action_person_rename);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dlg).getView();
        // The rename field starts out holding the current name.
        assertEquals("Test Person 1", input.getText().toString());
        input.setText("Anna");
        confirm(dlg);
        assertEquals("Anna", header(R.id.person_name));
        // Both the header and the stored row carry the new name.
        assertEquals("Anna", column(PERSON_1, "_name", null));
    }

    @Test
    public void deletePersonRemovesItWithItsTransactions() {
        shadowOf(a).clickMenuItem(R.id.action_delete);
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting the person finishes the screen and removes all of that person's transactions,
        // the paid 999 included.
        assertTrue(a.isFinishing());
        assertEquals("", column(PERSON_1, "_id", null));
        assertEquals("0", column(TRANS, "count(*)", "_id_person=1"));
    }

    @Test
    public void historyShowsPaidTransactionsOfThePerson() throws Exception {
        shadowOf(a).clickMenuItem(R.id.action_history);
        Intent next = shadowOf(a).getNextStartedActivity();
        // The history screen is built from the intent that the menu action started.
        TransactionHistory h = Robolectric.buildActivity(TransactionHistory.class, next).setup().get();
        // Only the paid 999 row appears, and it is loaded asynchronously.
        waitFor(() -> h.list.getCount() == 1);
        assertEquals("Test Person 1", ((TextView) h.findViewById(R.id.person_name)).getText().toString());
        assertEquals(DateUtils.formatDateTime(h, 1600000000001L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR),
                rowText(h.list, 0, R.id.trans_date));
        assertEquals("999", rowText(h.list, 0, R.id.trans_amount));
    }
}
