/*
 * Tests the transaction details screen, opened the way a user reaches it from person 1's screen,
 * with one open "rent" row of 100 in place. It covers adding with a picked date, the toast for a
 * missing amount, editing, paying fully, deleting, paying part through the number picker dialog,
 * and the picker's bounds. It also covers the list of earlier paid parts. Results are checked in
 * storage through the provider, including person 1's derived _amount.
 */
package com.syvevia.moneyborrowmanager;

import static com.syvevia.moneyborrowmanager.Screens.PERSON_1;
import static com.syvevia.moneyborrowmanager.Screens.addTransaction;
import static com.syvevia.moneyborrowmanager.Screens.column;
import static com.syvevia.moneyborrowmanager.Screens.confirm;
import static com.syvevia.moneyborrowmanager.Screens.rowText;
import static com.syvevia.moneyborrowmanager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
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
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TransactionDetailsTest {
    static final Uri TRANS = PersonContentProvider.CONTENT_URI_TRANSACTION;
    /**
     * A fixed time in epoch milliseconds, so the edit screen's date text and the stored _date can
     * be compared exactly.
     */
    static final long DATE = 1500000000000L;
    long id;

    @Before
    public void addRent() {
        id = addTransaction(1, 100, DATE, "rent", null);
    }

    /** Opens the screen from the person screen: its menu "add" (row -1) or a tap on a row. */
    TransactionDetails open(int row) throws Exception {
        Intent intent = new Intent().putExtra("vnd.android.cursor.item/person", PERSON_1);
        TransActionListActivity list = Robolectric.buildActivity(TransActionListActivity.class, intent).setup().get();
        // Row -1 uses the menu's add action, which needs no loaded rows. Any other row is first
        // waited for and then tapped. In both cases the details screen is built from the intent
        // that the list screen started.
        if (row < 0) {
            shadowOf(list).clickMenuItem(R.id.action_add);
        } else {
            waitFor(() -> list.list.getCount() > row);
            list.list.performItemClick(null, row, list.list.getItemIdAtPosition(row));
        }
        return Robolectric.buildActivity(TransactionDetails.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    static String text(TransactionDetails d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Opens the pay part dialog and returns it; its view is the number picker. */
    static AlertDialog payPart(TransactionDetails d) {
        // Pressing the pay part button shows the dialog, which is then the latest alert dialog.
        d.findViewById(R.id.but_pay_part).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static HorizontalNumberPicker picker(AlertDialog dlg) {
        return (HorizontalNumberPicker) shadowOf(dlg).getView();
    }

    @Test
    public void addSavesANewTransactionWithThePickedDate() throws Exception {
        TransactionDetails d = open(-1);
        // The action bar title tells adding apart from editing.
        assertEquals("add", d.getSupportActionBar().getTitle().toString());
        ((EditText) d.findViewById(R.id.txt_amount)).setText("120");
        ((EditText) d.findViewById(R.id.txt_comment)).setText("book");
        d.findViewById(R.id.txt_date).performClick();
        DatePickerDialog dpd = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month 1 is February because DatePicker months are zero-based; after confirming, the date
        // field shows the long date format.
        dpd.updateDate(2031, 1, 2);
        confirm(dpd);
        Calendar picked = Calendar.getInstance();
        // Calendar.set uses the same zero-based month, so picked holds the dialog's date. Its time
        // of day stays the current one, which the date-only format ignores.
        picked.set(2031, 1, 2);
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(picked.getTime()), text(d, R.id.txt_date));

        shadowOf(d).clickMenuItem(R.id.transaction_save);
        // Saving finishes the screen; person 1's 220 is the existing 100 plus the new 120.
        assertTrue(d.isFinishing());
        picked.setTimeInMillis(Long.parseLong(column(TRANS, "_date", "_comment='book'")));
        assertEquals(2031, picked.get(Calendar.YEAR));
        assertEquals("120", column(TRANS, "_amount", "_comment='book' AND _id_person=1"));
        assertEquals("220", column(PERSON_1, "_amount", null));
    }

    @Test
    public void blankAmountShowsToastAndSavesNothing() throws Exception {
        TransactionDetails d = open(-1);
        shadowOf(d).clickMenuItem(R.id.transaction_save);
        // Without an amount only a toast appears: the screen stays open and rent is still the only
        // row.
        assertEquals(d.getString(R.string.no_amount_entered), ShadowToast.getTextOfLatestToast());
        assertFalse(d.isFinishing());
        assertEquals("1", column(TRANS, "count(*)", null));
    }

    @Test
    public void editShowsTheStoredRowAndSaveUpdatesIt() throws Exception {
        TransactionDetails d = open(0);
        assertEquals("edit", d.getSupportActionBar().getTitle().toString());
        assertEquals("100", text(d, R.id.txt_amount));
        assertEquals("rent", text(d, R.id.txt_comment));
        assertEquals(DateFormat.getDateInstance(DateFormat.LONG).format(DATE), text(d, R.id.txt_date));
        ((EditText) d.findViewById(R.id.txt_amount)).setText("80");
        shadowOf(d).clickMenuItem(R.id.transaction_save);
        // Only the amount changes; the date read in the same query is still DATE.
        assertEquals("80," + DATE, column(TRANS, "_amount||','||_date", "_id=?", "" + id));
        assertEquals("80", column(PERSON_1, "_amount", null));
    }

    @Test
    public void payFullyStampsTheRowPaid() throws Exception {
        TransactionDetails d = open(0);
        d.findViewById(R.id.but_paid_transaction).performClick();
        // Confirming full payment stamps _paid and finishes the screen, which leaves person 1 with
        // 0 open.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(d.isFinishing());
        assertEquals("1", column(TRANS, "count(*)", "_id=? AND _paid IS NOT NULL", "" + id));
        assertEquals("0", column(PERSON_1, "_amount", null));
    }

    @Test
    public void deleteRemovesTheRow() throws Exception {
        TransactionDetails d = open(0);
        d.findViewById(R.id.but_delete_transaction).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(d.isFinishing());
        assertEquals("0", column(TRANS, "count(*)", null));
    }

    @Test
    public void payPartLeavesTheRestOpenAndMovesEarlierParts() throws Exception {
        // Builds an earlier part: a paid 5 whose _reference points at the rent row.
        ContentValues earlier = new ContentValues();
        earlier.put("_reference", id);
        long part = addTransaction(1, 5, DATE, "part", 1L);
        Screens.context().getContentResolver().update(TRANS, earlier, "_id=?", new String[]{"" + part});

        AlertDialog dlg = payPart(open(0));
        ((EditText) picker(dlg).findViewById(R.id.value)).setText("30");
        confirm(dlg);
        // Afterwards exactly one unpaid row exists, and its id is taken as rest.
        String rest = column(TRANS, "_id", "_paid IS NULL");
        // Paying 30 of 100 creates a new open row of 70 with the original date and comment. The
        // original row becomes the paid 30, with "(partial payback)" added to its comment and
        // _reference pointing at the new row. The earlier 5 is re-pointed to the new row, and
        // person 1 owes 70.
        assertEquals("70," + DATE + ",rent", column(TRANS, "_amount||','||_date||','||_comment", "_id=?", rest));
        assertEquals("30,rent (partial payback)," + rest, column(TRANS, "_amount||','||_comment||','||_reference", "_id=? AND _paid IS NOT NULL", "" + id));
        assertEquals(rest, column(TRANS, "_reference", "_id=?", "" + part));
        assertEquals("70", column(PERSON_1, "_amount", null));
    }

    @Test
    public void payPartOfTheWholeAmountPaysFully() throws Exception {
        AlertDialog dlg = payPart(open(0));
        // Picking the whole 100 does not split the row: it is still the only row, now paid with
        // 100.
        picker(dlg).setValue(100);
        confirm(dlg);
        assertEquals("1", column(TRANS, "count(*)", null));
        assertEquals("100", column(TRANS, "_amount", "_id=? AND _paid IS NOT NULL", "" + id));
    }

    @Test
    public void pickerKeepsItsValueWithinZeroAndTheAmount() throws Exception {
        HorizontalNumberPicker p = picker(payPart(open(0)));
        // Minus cannot go below 0 and plus then gives 1. A typed 250 is clamped to the amount of
        // 100, and plus cannot go past it.
        p.findViewById(R.id.button_minus).performClick();
        assertEquals(0, p.getAsInteger());
        p.findViewById(R.id.button_plus).performClick();
        assertEquals(1, p.getAsInteger());
        ((EditText) p.findViewById(R.id.value)).setText("250");
        assertEquals(100, p.getAsInteger());
        p.findViewById(R.id.button_plus).performClick();
        assertEquals(100, p.getAsInteger());
    }

    @Test
    public void editScreenListsPaidPartsNewestFirst() throws Exception {
        ContentValues cv = new ContentValues();
        cv.put("_reference", id);
        // Two paid parts are created, paid 1 second and 90,000,000 ms (25 hours) after DATE, and
        // the update then links both to the rent row.
        addTransaction(1, 10, DATE, "first", DATE + 1000);
        addTransaction(1, 20, DATE, "second", DATE + 90000000L);
        Screens.context().getContentResolver().update(TRANS, cv, "_paid IS NOT NULL", null);

        TransactionDetails d = open(0);
        // The paid parts come from a loader, so the list is polled. The 20, added and paid later,
        // is row 0, and its date text shows its _paid time, which is the day after its _date.
        waitFor(() -> d.list_paid.getCount() == 2);
        assertEquals("20", rowText(d.list_paid, 0, R.id.paid_item_amount));
        assertEquals("10", rowText(d.list_paid, 1, R.id.paid_item_amount));
        assertEquals(DateUtils.formatDateTime(d, DATE + 90000000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY),
                rowText(d.list_paid, 0, R.id.paid_item_date));
    }
}
