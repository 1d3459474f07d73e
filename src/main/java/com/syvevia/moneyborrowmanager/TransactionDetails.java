/*
 * Lets the user add or edit one transaction of a person, stored in the content provider's
 * transaction table. onCreate reads the person and transaction URIs from the saved state, then
 * from the launching intent's extras. A null transaction URI means add mode, which hides the pay,
 * delete and paid-parts views. In edit mode FillTransaction copies amount, date and comment into
 * the form and the current_* fields, and the full-pay, partial-pay and delete buttons act on those
 * values. The save menu item writes the form back with an insert or an update, and a loader fills
 * the list of rows whose _reference is this transaction's id.
 */
package com.syvevia.moneyborrowmanager;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

public class TransactionDetails  extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    EditText txt_amount = null;
    TextView txt_date = null;
    EditText txt_comment = null;
    ListView list_paid = null;
    /**
     * Formats cal for the date field in the locale's long date style.
     */
    DateFormat df = DateFormat.getDateInstance(DateFormat.LONG);
    /**
     * Holds the date shown in the form. FillTransaction and the date picker change it, and saving
     * stores it as _date in epoch milliseconds.
     */
    Calendar cal = null;
    Uri person_uri = null;
    Uri transaction_uri = null;
    SimpleCursorAdapter adapter = null;
	
    // Currently loaded values
    int current_amount = 0;
    /**
     * Filled by FillTransaction from the stored row. A partial payment copies the comment and date
     * onto the new remainder row.
     */
    String current_comment = "";
    long current_time = 0;

    @Override
    public void onCreate(Bundle b) {
    	super.onCreate(b);
    	setContentView(R.layout.activity_transactiondetail);

        Bundle bpar = getIntent().getExtras();

        // These come from the saved-state bundle, if there is one; the extras below replace both
        // values whenever extras exist.
        person_uri = (b==null)?null:b.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);
        transaction_uri = (b==null)?null:b.getParcelable(PersonContentProvider.CONTENT_TRANS_TYPE);

        // getParcelable returns null for a missing key, so extras without a transaction URI switch
        // the screen to add mode even if the saved state had one.
        if (bpar != null) {
            person_uri = bpar.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);
            transaction_uri = bpar.getParcelable(PersonContentProvider.CONTENT_TRANS_TYPE);
        }

        if (transaction_uri != null) {
            getSupportActionBar().setTitle(R.string.action_edit_transaction);
        } else {
            getSupportActionBar().setTitle(R.string.action_add_transaction);
        }
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Add back button
        getSupportActionBar().setHomeButtonEnabled(true);
        
        txt_amount = (EditText) findViewById(R.id.txt_amount);
        txt_date = (TextView) findViewById(R.id.txt_date);
        txt_comment = (EditText) findViewById(R.id.txt_comment);
         
        // Defaults for add mode are an empty amount and today's date; FillTransaction overwrites
        // them in edit mode.
        txt_amount.setText("");
        cal = Calendar.getInstance();
        
        txt_date.setText(df.format(cal.getTime()));
        txt_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowDialog();
            }
        });
        
        // Must run after cal and the text views are set up, because it writes the loaded values
        // into them.
        FillTransaction();

        // Add mode shows the keyboard for typing the amount and hides every control that needs an
        // existing row.
        if (transaction_uri == null) {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            findViewById(R.id.trans_action_bottom_bar).setVisibility(View.GONE);
            findViewById(R.id.but_pay_part).setVisibility(View.GONE);
            findViewById(R.id.list_paid_parts).setVisibility(View.GONE);
            findViewById(R.id.listheader_paid).setVisibility(View.GONE);
        } else {
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            Button but_paid = (Button) findViewById(R.id.but_paid_transaction);
            but_paid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Mark transaction as fully paid and finish
                    new AlertDialog.Builder(getContext())
                        .setTitle(R.string.transaction_pay)
                        .setMessage(R.string.transaction_pay_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only stamps _paid on the row; the amount and comment stay as
                                // loaded.
                                PayFully();
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                }
            });
            Button but_delete = (Button) findViewById(R.id.but_delete_transaction);
            but_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete transaction
                    new AlertDialog.Builder(getContext())
                        .setTitle(R.string.delete_transaction)
                        .setMessage(R.string.delete_transaction_message)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row id is the URI's last path segment, so a URI ending in /7
                                // deletes the row with _id 7.
                                String[] sid = { transaction_uri.getLastPathSegment() };
                                getContentResolver().delete(PersonContentProvider.CONTENT_URI_TRANSACTION, "_id=?", sid);
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null).show();
                }
            });
            Button but_pay_partial = (Button) findViewById(R.id.but_pay_part);
            but_pay_partial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Show number picker where you may enter amount.
            		final HorizontalNumberPicker input_part = new HorizontalNumberPicker(TransactionDetails.this);
                    // The loaded amount becomes the picker's maximum, so an edit row that failed
                    // to load gives a maximum of 0.
                    input_part.setMaximum(current_amount);
            		input_part.setPadding(5, 5, 5, 5);
            		AlertDialog dlg = new AlertDialog.Builder(TransactionDetails.this)
            			.setTitle(R.string.button_pay_part)
            			.setMessage(R.string.pay_part_message)
            			.setView(input_part)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // There are three outcomes. If the part equals the amount, the row
                                // is marked fully paid. If it is smaller, the row is split. If it
                                // is larger, nothing is written and the screen just closes.
                                int val_old = current_amount;
                                int val_part = input_part.getAsInteger();
                                if (val_part == val_old) {
                                    PayFully();
                                } else if (val_part < val_old) {
                                    // Insert remaining amount as a new transaction
                                    ContentValues cv = new ContentValues();
                                    // For example, an amount of 100 and a part of 30 insert a new
                                    // unpaid row of 70 with the same comment and date.
                                    cv.put("_amount", val_old - val_part);
                                    cv.put("_comment", current_comment);
                                    cv.put("_date", current_time);
                                    cv.put("_id_person", person_uri.getLastPathSegment());
                                    Uri uri_new = getContentResolver().insert(PersonContentProvider.CONTENT_URI_TRANSACTION, cv);
                                    // If the insert fails, the method returns before finish, so
                                    // the dialog closes, the screen stays open and the original
                                    // row is unchanged.
                                    if (uri_new == null) return;
                                    // Integer.valueOf throws NumberFormatException if the returned
                                    // URI does not end in a number.
                                    int id_neu = Integer.valueOf(uri_new.getLastPathSegment());
                                    if (id_neu <= 0) return;
                                    // Mark paid part with amount, comment, paid date and reference
                                    cv.clear();
                                    // Continuing the example, this row becomes the paid part of
                                    // 30, stamped with the current time, with its comment marked
                                    // as a partial payback, and pointing at the remainder through
                                    // _reference.
                                    cv.put("_amount", val_part);
                                    cv.put("_paid", System.currentTimeMillis());
                                    cv.put("_comment", current_comment + " (" + getString(R.string.partial_payback) + ")");
                                    cv.put("_reference", id_neu);
                                    String[] sid = { transaction_uri.getLastPathSegment() };
                                    getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION, cv, "_id=?", sid);
                                    // Update all transactions with this reference
                                    cv.clear();
                                    cv.put("_reference", id_neu);
                                    getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION, cv, "_reference=?", sid);
                                }
                                finish();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
                    // Shows the keyboard with the dialog so an amount can be typed into the picker
                    // straight away.
                    dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
                    dlg.show();
                }
            });

            // Show payments
            list_paid = (ListView) findViewById(R.id.list_paid_parts);

            // Load payments
            getSupportLoaderManager().initLoader(0, null, this);

            adapter = new SimpleCursorAdapter(this,
                    R.layout.list_paid_item,
                    null,
                    new String[] { "_paid", "_amount" },
                    new int[] { R.id.paid_item_date, R.id.paid_item_amount }, 0);

            adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
                @Override
                public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                    boolean bret = true;
                    switch (columnIndex) {
                    // Column 1 is _paid in the loader projection (_id, _paid, _amount), so its
                    // milliseconds are shown as a date with weekday and year.
                    case 1:
                        TextView tview = (TextView) view;
                        long millis = cursor.getLong(columnIndex);
                        String sdat = DateUtils.formatDateTime(getApplicationContext(), millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
                        tview.setText(sdat);
                        break;
                    // Returning false lets the adapter bind the column as plain text, which is
                    // what _amount gets.
                    default:
                        bret = false;
                        break;
                    }
                    return bret;
                }
            });

            list_paid.setAdapter(adapter);
        }
    }

    /**
     * Only valid in edit mode, since it needs transaction_uri. It marks the whole row as paid at
     * the current time.
     */
    private void PayFully() {
        ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("_paid", System.currentTimeMillis());
        String[] sid = { transaction_uri.getLastPathSegment() };
        getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION, cv, "_id=?", sid);
    }

    /**
     * Does nothing in add mode. If no row matches the id, the form keeps its defaults and
     * current_amount stays 0.
     */
    public void FillTransaction() {
    	if (transaction_uri != null) {
            String[] projection = { "_amount", "_date", "_comment" };
            String selection = "_id=?";
            String[] selectionArgs = { transaction_uri.getLastPathSegment() };
            Cursor c = getContentResolver().query(PersonContentProvider.CONTENT_URI_TRANSACTION, projection, selection, selectionArgs, null);
            if (c != null) {
            	if (c.moveToFirst()) {
                    // The column indexes follow the projection order: amount, date, comment.
                    current_amount = c.getInt(0);
                    current_time = c.getLong(1);
                    current_comment = c.getString(2);
                    // Moving cal to the stored date makes the picker open on it, and saving
                    // without a change keeps that date.
                    cal.setTimeInMillis(current_time);
                    txt_amount.setText(String.valueOf(current_amount));
                    txt_date.setText(df.format(cal.getTime()));
                    txt_comment.setText(current_comment);
            	}
            	c.close();
            }
    	}
    }

    /**
     * Calendar.set(year, month, day) leaves the time of day in cal unchanged. The month arrives
     * zero-based from the picker, as Calendar expects.
     */
    private DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
        // Called when a date has been picked in the dialog
        @Override
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
            cal.set(selectedYear, selectedMonth, selectedDay);
            txt_date.setText(df.format(cal.getTime()));
        }
    };

    public void ShowDialog() {
        // Opens the picker on the date currently held in cal.
        Dialog dlg = new DatePickerDialog(this, listener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }
    
    /**
     * Lets the anonymous listeners reach the activity as a Context, since inside them "this" is
     * the listener.
     */
    public Context getContext() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.transaction_detail, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        
        // An empty or non-integer amount makes parseInt throw. A toast is shown and the screen
        // stays open with nothing saved.
        if (id == R.id.transaction_save) {
            int iamount = 0;
            try {
                iamount = Integer.parseInt(txt_amount.getText().toString());
            } catch (NumberFormatException e) {
                Toast t = Toast.makeText(getContext(), R.string.no_amount_entered, 10);
                t.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL, 0, 0);
                t.show();
                return true;
            }
            String comment = txt_comment.getText().toString();
            ContentValues cv = new ContentValues();
            // Both modes need person_uri; its last path segment is written as _id_person.
            cv.put("_id_person", person_uri.getLastPathSegment());
            cv.put("_amount", iamount);
            cv.put("_date", cal.getTime().getTime());
            cv.put("_comment", comment);
            
            // A missing transaction URI means a new row is inserted; otherwise the existing row is
            // updated by its id.
            if (transaction_uri == null) {
            	getContentResolver().insert(PersonContentProvider.CONTENT_URI_TRANSACTION, cv);
            } else {
            	getContentResolver().update(PersonContentProvider.CONTENT_URI_TRANSACTION, cv, "_id=?", new String[] { transaction_uri.getLastPathSegment() });
            }
            finish();
            return true;
        } else if (id == android.R.id.home) {
            // Go back to caller
            finish();
        }
        // The home case calls finish and then still falls through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Selects the parts whose _reference is this transaction's id, newest payment first. It
        // reads transaction_uri, which only edit mode sets, and only edit mode starts this loader.
        String[] projection = { "_id", "_paid", "_amount" };
        String selection = "_reference=?";
        String[] selargs = { transaction_uri.getLastPathSegment() };
        CursorLoader cl = new CursorLoader(this, PersonContentProvider.CONTENT_URI_TRANSACTION, projection, selection, selargs, "_paid DESC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Hands the loaded rows to the list; the adapter is built in onCreate before any load
        // result arrives.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the cursor so the list stops using it once the loader releases it.
        adapter.swapCursor(null);
    }
}
