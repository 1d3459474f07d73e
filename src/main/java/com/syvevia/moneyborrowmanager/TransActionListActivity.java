/*
 * Shows one person's unpaid transactions, newest first, under a header with that person's name and
 * amount, and lets the user act on several transactions at once. The person URI arrives in the
 * launch extras, and its last path segment is the person id used by the loader query, rename,
 * delete and the bulk updates. Ticking check boxes in the adapter keeps a running count and sum
 * keyed by transaction id, and the listener opens or closes a contextual action mode from those
 * totals. The action mode's items mark as paid, delete or redate every checked row through the
 * content resolver, and finishing the mode clears the selection.
 */
package com.syvevia.moneyborrowmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class TransActionListActivity extends ActionBarActivity  implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * URI of the person row; stays null when the activity was started without extras, in which
     * case none of the screen is set up.
     */
    Uri person_uri = null;
    ListView list;
    TransactionsAdapter adapter;
    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * Non-null only while the contextual bar is shown, so the check listener can tell whether to
     * start a new mode or just retitle the current one.
     */
    ActionMode actionmode;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactionlist);

        Bundle extras = getIntent().getExtras();
        // A value restored here is replaced below whenever the launch intent carries extras.
        person_uri = (savedInstanceState == null) ? null : savedInstanceState.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);

        if (extras != null) {
            person_uri = extras.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);
            String[] from = new String[]{"_date", "_amount", "_comment"};

            getSupportLoaderManager().initLoader(0, null, this);

            adapter = new TransactionsAdapter(this, R.layout.list_trans_item, null, from, new int[]{R.id.trans_date, R.id.trans_amount, R.id.trans_comment}, 0);

            // The binder only takes over the column at cursor index 1, which is _date in the
            // loader projection (_id, _date, _amount, _comment), and renders the stored
            // millisecond time with weekday and year. Returning false for the other columns lets
            // SimpleCursorAdapter bind them as plain text.
            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int i) {
                    boolean handled = false;

                    switch (i) {
                        case 1:
                            TextView tview = (TextView) view;
                            long date = cursor.getLong(i);
                            String sdat = DateUtils.formatDateTime(getApplicationContext(), date, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR);
                            tview.setText(sdat);
                            handled = true;
                            break;
                    }

                    return handled;
                }
            });

            // Called after every checkbox click: the first checked row starts the action mode,
            // later clicks only retitle it, and a count of zero finishes it. The title is the sum
            // of the checked amounts, so ticking rows of 150 and 50 shows "200".
            adapter.anychecked = new OnCheckStateChangedListener() {
                @Override
                public void AnyChecked() {
                    if (adapter.getCheckCount() > 0) {
                        if (actionmode == null)
                            actionmode = startSupportActionMode(new TransActionListActivity.ActionBarCallback());
                        actionmode.setTitle("" + adapter.GetCheckAmount());
                    } else {
                        if (actionmode != null) {
                            actionmode.finish();
                            actionmode = null;
                        }
                    }
                }
            };

            getSupportActionBar().setTitle(R.string.Transactions);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

            list = (ListView) findViewById(R.id.list_transactions);
            list.setAdapter(adapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                    Intent intent = new Intent(getApplicationContext(), TransactionDetails.class);
                    intent.putExtra(PersonContentProvider.CONTENT_ITEM_TYPE, person_uri);
                    // The list id is the row's _id column, so clicking the row with id 7 opens the
                    // details screen on the transaction URI ending in "/7".
                    intent.putExtra(PersonContentProvider.CONTENT_TRANS_TYPE, Uri.parse(PersonContentProvider.CONTENT_URI_TRANSACTION + "/" + id));
                    startActivity(intent);
                }
            });

            registerForContextMenu(list);

            // Also closes the screen when the person URI matches no row.
            fillPersonData(person_uri);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.list_transactions) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle("Edit Transaction");
        }
    }

    /**
     * Expects the URI to match exactly one row. A null cursor, or no row, closes the screen.
     */
    private void fillPersonData(Uri uri) {
        String[] projection = {"_name", "_amount"};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        // Both columns are read as strings and shown unformatted.
        if (cursor != null && cursor.moveToFirst()) {

            TextView txt_person_name = (TextView) findViewById(R.id.person_name);
            TextView txt_person_amou = (TextView) findViewById(R.id.person_amount);

            txt_person_name.setText(cursor.getString(cursor.getColumnIndexOrThrow("_name")));
            txt_person_amou.setText(cursor.getString(cursor.getColumnIndexOrThrow("_amount")));

            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transactions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Every branch falls through to the superclass call at the end.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_history) {
            Intent intent = new Intent(this,TransactionHistory.class);
            intent.putExtra(PersonContentProvider.CONTENT_ITEM_TYPE,person_uri);
            startActivity(intent);
        } else if (id == R.id.action_person_rename) {
            //change person name
            final EditText input = new EditText(this);
            TextView txt_person_name = (TextView) findViewById(R.id.person_name);
            input.setText(txt_person_name.getText());
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(R.string.action_change_person_name);
            alert.setMessage(R.string.EnterNameOfPerson);
            alert.setView(input);
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Update the person name
                    ContentValues values = new ContentValues();
                    values.put("_name", input.getText().toString());
                    String pid = person_uri.getLastPathSegment();
                    // Only the person row whose _id equals the URI's last segment is renamed; the
                    // header is then re-read so the new name shows.
                    getContentResolver().update(PersonContentProvider.CONTENT_URI_PERSON, values, "_id=?", new String[]{pid});

                    fillPersonData(person_uri);
                }
            });
            alert.setNegativeButton(android.R.string.cancel, null).show();
        } else if (id == R.id.action_delete) {
            //delete person
            new AlertDialog.Builder(this)
                    .setTitle(R.string.action_delete_person)
                    .setMessage(R.string.PersonDeleteMessage)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The person's transactions are deleted before the person row, and the
                            // screen closes right after.
                            getContentResolver().delete(PersonContentProvider.CONTENT_URI_TRANSACTION, "_id_person=?", new String[]{person_uri.getLastPathSegment()});
                            getContentResolver().delete(PersonContentProvider.CONTENT_URI_PERSON, "_id=?", new String[]{person_uri.getLastPathSegment()});
                            finish();
                        }})
                    .setNegativeButton(android.R.string.no, null).show();
        }
        else if (id == R.id.action_add)
        {
            Intent intent = new Intent(this, TransactionDetails.class);
            intent.putExtra(PersonContentProvider.CONTENT_ITEM_TYPE, person_uri);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        String[] projection = { "_id",
                "_date",
                "_amount",
                "_comment" };

        // Only transactions not yet stamped as paid are listed, so rows marked paid drop out of
        // this screen.
        String selection = "_id_person=? AND _paid IS NULL";
        // The person id is the URI's last path segment, so person_uri must be set before the
        // loader is created.
        String selargs[] = { person_uri.getLastPathSegment() };

        CursorLoader loader = new CursorLoader(this,
                PersonContentProvider.CONTENT_URI_TRANSACTION, projection, selection, selargs,
                "_date DESC");
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The loader owns the cursor; swapCursor hands it over without closing the previous one.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the header every time the screen comes back to the foreground, so changes made
        // on other screens show up.
        if (person_uri != null)
            fillPersonData(person_uri);
    }

    /**
     * Adds a check box to each row and tracks which transactions are checked, keyed by transaction
     * id rather than list position, so ticks survive view recycling and list reloads.
     */
    public class TransactionsAdapter extends SimpleCursorAdapter {
        /**
         * Unchecking stores false instead of removing the key, so readers must test each value,
         * not just the keys.
         */
        public SparseBooleanArray itemChecked = new SparseBooleanArray();
        /**
         * Running totals adjusted on each click rather than recomputed from itemChecked; only
         * UnselectAll resets them.
         */
        private int check_count = 0;
        private int check_amount = 0;
        public OnCheckStateChangedListener anychecked = null;
        private Date d = new Date();
        private Context context;

        public TransactionsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
            super(context, layout, c, from, to, flags);
            this.context = context;
            check_count = 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = super.newView(context, cursor, parent);

            return view;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            super.bindView(view, context, cursor);
            // Both values are captured per row so the click listener below adjusts the totals for
            // the right transaction.
            final int tid = cursor.getInt(cursor.getColumnIndex("_id"));
            final int tamount = cursor.getInt(cursor.getColumnIndex("_amount"));

            CheckBox box = (CheckBox) view.findViewById(R.id.trans_check);

            // Setting a click listener, not a change listener, means the setChecked call below
            // that restores state does not alter the counts.
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cbox = (CheckBox) v;
                    if (cbox.isChecked()) {
                        itemChecked.put(tid, true);
                        check_count++;
                        check_amount += tamount;
                    } else {
                        itemChecked.put(tid, false);
                        check_count--;
                        check_amount -= tamount;
                    }
                    if (anychecked != null)
                        anychecked.AnyChecked();
                }
            });

            // SparseBooleanArray.get returns false for ids never ticked, so new rows start
            // unchecked.
            box.setChecked(itemChecked.get(tid));
        }

        public int getCheckCount() {
            return check_count;
        }

        public int GetCheckAmount() {
            return check_amount;
        }

        public void UnselectAll() {
            itemChecked.clear();
            check_count = 0;
            check_amount = 0;
            // Rebinds the visible rows so their check boxes show unchecked.
            notifyDataSetChanged();
        }
    }

    public interface OnCheckStateChangedListener {
        public void AnyChecked();
    }

    /**
     * Drives the contextual bar opened by the check listener; destroying it always clears the
     * selection.
     */
    public class ActionBarCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = actionMode.getMenuInflater();
            inflater.inflate(R.menu.transaction_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.item_paid:
                    // The bulk update must run before mode.finish(), because finishing calls
                    // onDestroyActionMode, which clears itemChecked.
                    SetAsPaid();
                    //When our work is done, finish the mode:
                    mode.finish();
                    return true;
                case R.id.item_delete:
                    SetAsDelete();
                    //When our work is done, finish the mode:
                    mode.finish();
                    return true;
                // The picker opens on today's date; the mode stays open until a date is set, so
                // cancelling the picker keeps the selection.
                case R.id.action_change_date:
                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);
                    int mDay = c.get(Calendar.DAY_OF_MONTH);
                    DatePickerDialog dpd = new DatePickerDialog(TransActionListActivity.this,
                            new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // Only the date fields change, so the stored time keeps the
                                    // current time of day. Both Calendar and DatePicker count
                                    // months from zero.
                                    c.set(year, monthOfYear, dayOfMonth);

                                    UpdateDate(c.getTime());

                                    mode.finish();
                                }
                            }, mYear, mMonth, mDay);
                    dpd.show();

                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Resets the selection and forgets the mode, so the next tick starts a fresh one.
            adapter.UnselectAll();
            actionmode = null;
        }
    }
    // изменение даты выбранных записей для пользователя
    public void UpdateDate(Date date)
    {
        ContentValues values = new ContentValues();
        values.put("_date",date.getTime());
        // Every row still marked true gets the same new date, one update per transaction id.
        for (int i = 0; i < adapter.itemChecked.size(); i++)
        {
            if (adapter.itemChecked.valueAt(i))
            {
                int id = adapter.itemChecked.keyAt(i);
                String[] sid = {Integer.toString(id)};
                getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION,values, "_id=?", sid);
            }
        }
        // Refreshes the person header; the list itself is driven by the loader.
        fillPersonData(person_uri);
    }
    // удаление выбранных записей для пользователя
    public void SetAsDelete()
    {
        // Deletes each checked transaction one by one by its _id.
        for (int i = 0; i < adapter.itemChecked.size(); i++)
        {
                if (adapter.itemChecked.valueAt(i))
                {
                    int id = adapter.itemChecked.keyAt(i);
                    String[] sid = {Integer.toString(id)};
                    getContentResolver().delete(PersonContentProvider.CONTENT_URI_TRANSACTION, "_id=?", sid);
                }
        }
        fillPersonData(person_uri);
    }
    // отметка выбранных записей для пользователя как оплаченных
    public void SetAsPaid()
    {
        ContentValues values = new ContentValues();
        for (int i = 0; i < adapter.itemChecked.size(); i++)
        {
            if (adapter.itemChecked.valueAt(i))
            {
                values.clear();
                // The current time is taken separately for each row, so rows updated in one pass
                // can differ by a few milliseconds.
                values.put("_paid", System.currentTimeMillis());
                int id = adapter.itemChecked.keyAt(i);
                String[] sid = {Integer.toString(id)};
                getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION,values, "_id=?", sid);
            }
        }
        fillPersonData(person_uri);
    }
}
