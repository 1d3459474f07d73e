/*
 * Shows a read-only list of one person's transactions that carry a _paid timestamp, newest _date
 * first, under a header with the person's name. The person URI comes from the saved state and then
 * from the intent extras. Setup runs only when extras exist. fillPersonData closes the screen if
 * the person row cannot be read.
 */
package com.syvevia.moneyborrowmanager;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

public class TransactionHistory extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    SimpleCursorAdapter adapter = null;
	Uri person_uri = null;
	ListView list = null;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);

        setContentView(R.layout.activity_transactionlist);

        Bundle bpar = getIntent().getExtras();

        // Only used when extras exist, and in that case the extras value below replaces it.
        person_uri = (b==null)?null:b.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);


        // Set up to pull up the cursor loader with the table filtered with person uri

        if (bpar != null) {
        	person_uri = bpar.getParcelable(PersonContentProvider.CONTENT_ITEM_TYPE);
        		
	        // Each cursor column is bound to the view id at the same position in the list below.
	        String[] from = { "_paid", "_amount", "_comment" };
	
	        // Load paid transactions
	        this.getSupportLoaderManager().initLoader(0, null, this);
	
	        adapter = new SimpleCursorAdapter(this,
	        		R.layout.list_trans_item_nocheck,
					null,
					from,
	            	new int[] { R.id.trans_date, R.id.trans_amount, R.id.trans_comment }, 0);
	
	        adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
	            @Override
	            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
	                boolean bret = true;
	            	switch (columnIndex) {
	            	// Column 1 is _paid in the loader projection (_id, _paid, _amount, _comment);
	            	// its milliseconds are shown as a date with weekday and year.
	            	case 1:
	                    TextView tview = (TextView) view;
	                    long millis = cursor.getLong(columnIndex);
	        	  		String sdat = DateUtils.formatDateTime(getApplicationContext(), millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY);
	                    tview.setText(sdat);
	                    break;
	            	// Returning false lets the adapter bind amount and comment as plain text.
	            	default:
	            		bret = false;
	            		break;
	            	}
	                return bret;
	            }
	        });
	
	        getSupportActionBar().setTitle(R.string.TransactionHistory);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Add back button
	        getSupportActionBar().setHomeButtonEnabled(true);

	        list = (ListView) findViewById(R.id.list_transactions);
	        list.setAdapter(adapter);
	        // Runs after the list is attached; if the person cannot be read, the activity
	        // finishes.
	        fillPersonData(person_uri);
        }
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        
        // After finish, the home case still falls through to the superclass handler.
        if (id == android.R.id.home) {
            // Go back to caller
        	finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void fillPersonData(Uri uri) {
    	String[] projection = { "_name", "_amount" };
    	Cursor c = getContentResolver().query(uri, projection, null, null, null);
    	if (c != null && c.moveToFirst()) {
    		TextView txt_person_name = (TextView) findViewById(R.id.person_name);
    		TextView txt_person_amou = (TextView) findViewById(R.id.person_amount);
    		txt_person_name.setText(c.getString(c.getColumnIndexOrThrow("_name")));
    		// The amount and total fields are cleared, not filled; only the name comes from the
    		// query.
    		txt_person_amou.setText("");
    		TextView sum_row = (TextView) findViewById(R.id.trans_list_total);
			sum_row.setText("");
    		c.close();
    	} else {
    		// A null cursor, or no row for the person, closes the screen.
    		if (c != null) c.close();
    		finish();
    	}
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = { "_id", "_paid", "_amount", "_comment" };
        // The IS NOT NULL test limits the list to rows that have been marked paid, whether fully
        // or in part.
        String selection = "_id_person=? AND _paid IS NOT NULL";
        String[] selargs = { person_uri.getLastPathSegment() };
        CursorLoader cl = new CursorLoader(this, PersonContentProvider.CONTENT_URI_TRANSACTION, projection, selection, selargs, "_date DESC");
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
    	adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    	adapter.swapCursor(null);
    }
}
