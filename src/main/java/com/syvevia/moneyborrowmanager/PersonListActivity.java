/*
 * Shows every person row from the content provider in a two-line list and opens the transaction
 * screen for a tapped row. onCreate builds the list and an adapter with no cursor, then starts
 * loader 0. The loader manager calls onCreateLoader to query the person URI and passes the
 * finished cursor to onLoadFinished, which swaps it into the adapter. onLoaderReset takes the
 * cursor away again when the loader's data goes away.
 */
package com.syvevia.moneyborrowmanager;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * Start screen: lists every person with their open amount. A tap opens the person's transactions.
 */
public class PersonListActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    SimpleCursorAdapter adapter;
    ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new ListView(this);
        setContentView(list);

        // The adapter starts with a null cursor, so the list is empty until onLoadFinished swaps
        // one in; _name fills text1 and _amount fills text2.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"_name", "_amount"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                Intent intent = new Intent(getApplicationContext(), TransActionListActivity.class);
                // For a cursor adapter the id of a row is its _id, so a tap on person 2 passes
                // CONTENT_URI_PERSON + "/2"; the receiving screen must read the same extra key.
                intent.putExtra(PersonContentProvider.CONTENT_ITEM_TYPE, Uri.parse(PersonContentProvider.CONTENT_URI_PERSON + "/" + id));
                startActivity(intent);
            }
        });

        // initLoader reuses an existing loader with id 0, for example after a configuration
        // change, instead of creating a new query.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // _id must be in the projection because a cursor adapter needs that column, and it becomes
        // the id given to onItemClick.
        String[] projection = {"_id", "_name", "_amount"};
        return new CursorLoader(this, PersonContentProvider.CONTENT_URI_PERSON, projection, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // swapCursor does not close the old cursor, which suits a loader that owns and closes its
        // own cursors.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}
