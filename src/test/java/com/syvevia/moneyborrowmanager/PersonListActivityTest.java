/*
 * Drives the start screen in Robolectric. After a transaction of 40 is added for person 2, it
 * waits for the loader to fill both rows and checks the names and the amount. It then taps the
 * second row and builds the transaction screen from the started intent. Finally it renames the
 * person there and checks that the list shows the new name once the start screen comes back.
 */
package com.syvevia.moneyborrowmanager;

import static com.syvevia.moneyborrowmanager.Screens.confirm;
import static com.syvevia.moneyborrowmanager.Screens.rowText;
import static com.syvevia.moneyborrowmanager.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PersonListActivityTest {

    @Test
    public void startListsSeededPersonsAndOpensTheTappedOne() throws Exception {
        // The transaction is added before the activity starts, so the first load already shows 40
        // for person 2.
        Screens.addTransaction(2, 40, 1000L, "lunch", null);
        ActivityController<PersonListActivity> start = Robolectric.buildActivity(PersonListActivity.class).setup();
        PersonListActivity a = start.get();
        // The loader delivers its cursor asynchronously, so the row count is polled instead of
        // read straight after setup.
        waitFor(() -> a.list.getCount() == 2);
        assertEquals("Test Person 1", rowText(a.list, 0, android.R.id.text1));
        assertEquals("Test Person 2", rowText(a.list, 1, android.R.id.text1));
        assertEquals("40", rowText(a.list, 1, android.R.id.text2));

        // Passing the adapter id of the row imitates a tap; the listener builds the person URI
        // from that id.
        a.list.performItemClick(null, 1, a.list.getItemIdAtPosition(1));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TransActionListActivity.class.getName(), next.getComponent().getClassName());
        TransActionListActivity person = Robolectric.buildActivity(TransActionListActivity.class, next).setup().get();
        assertEquals("Test Person 2", ((TextView) person.findViewById(R.id.person_name)).getText().toString());

        // A rename on the person screen shows in the list when the user comes back.
        start.pause().stop();
        // The rename is triggered from the person screen's options menu, and the dialog's view is
        // the text field for the new name.
        shadowOf(person).clickMenuItem(R.id.action_person_rename);
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dlg).getView()).setText("Bob");
        confirm(dlg);
        // Brings the list screen back to the front; the new name is polled for because the reload
        // arrives asynchronously.
        start.restart().resume();
        waitFor(() -> rowText(a.list, 1, android.R.id.text1).equals("Bob"));
    }
}
