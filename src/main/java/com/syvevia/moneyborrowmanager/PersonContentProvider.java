/*
 * Serves the person and transaction tables through content URIs, using UriMatcher codes to route
 * each call to a table operation. Successful inserts, updates and deletes on transactions
 * recompute every person's cached amount in UpdatePersonAmount, which then notifies both the
 * person and transaction URIs so observing cursors reload. Query cursors are registered for change
 * notification on the URI that was requested. A separate sum URI returns the total of all unpaid
 * amounts through raw SQL.
 */
package com.syvevia.moneyborrowmanager;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class PersonContentProvider extends ContentProvider {

	private static final String AUTHORITY = "com.syvevia.borrow";
	public static final Uri CONTENT_URI_BASE = Uri.parse("content://" + AUTHORITY);
	/**
	 * The path segments equal the table names, matching the patterns registered below.
	 */
	public static final Uri CONTENT_URI_PERSON = Uri.parse("content://" + AUTHORITY + "/tperson");
	public static final Uri CONTENT_URI_TRANSACTION = Uri.parse("content://" + AUTHORITY + "/ttrans");
	public static final Uri CONTENT_URI_TRANSACTION_SUM = Uri.parse("content://" + AUTHORITY + "/ttrans_SUM");

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +"/persons";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/person";
	public static final String CONTENT_TRANS_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE +"/transaction";

	/**
	 * Arbitrary distinct codes, used only in the switch statements.
	 */
	private static final int PERSON = 10;
	private static final int PERSON_ID = 20;
	
	private static final int TRANSACTION = 30;
	private static final int TRANSACTION_ID = 40;
	private static final int TRANSACTION_SUM = 50;

	public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, 				BorrowDatabase.TABLE_PERSONS, 		PERSON);
		// The "#" wildcard matches digits only, so the last path segment of an id URI is always
		// numeric.
		uriMatcher.addURI(AUTHORITY, 				BorrowDatabase.TABLE_PERSONS + "/#" , 	PERSON_ID);
		uriMatcher.addURI(AUTHORITY, 				BorrowDatabase.TABLE_TRANSACTIONS, 	TRANSACTION);
		uriMatcher.addURI(AUTHORITY, 				BorrowDatabase.TABLE_TRANSACTIONS + "/#" , 	TRANSACTION_ID);	
		
		// Matches "ttrans_SUM", which has no table of its own and is answered only by query.
		uriMatcher.addURI(AUTHORITY, 				BorrowDatabase.TABLE_TRANSACTIONS + "_SUM", 	TRANSACTION_SUM);	
	}

	private BorrowDatabase database;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uri_type = uriMatcher.match(uri);
		
		int ret = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		// Only the two collection URIs are handled here; any other match leaves ret at 0.
		switch(uri_type) {
		case PERSON:
			ret = db.delete(BorrowDatabase.TABLE_PERSONS, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(CONTENT_URI_PERSON, null);
			break;
			
		case TRANSACTION:
			ret = db.delete(BorrowDatabase.TABLE_TRANSACTIONS, selection, selectionArgs);
			// Amounts are recomputed only when rows were actually removed.
			if(ret>0) {
				UpdatePersonAmount(db);
			}
			break;
				
		}
		
		return ret;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uri_type = uriMatcher.match(uri);
		long id;
		Uri ret = null;
		
		SQLiteDatabase db = database.getWritableDatabase();
		switch(uri_type) {
		case PERSON:
			id = db.insert(BorrowDatabase.TABLE_PERSONS, null, values);
			getContext().getContentResolver().notifyChange(CONTENT_URI_PERSON, null);
			// The result is relative, for example "tperson/5", and has no scheme or authority. A
			// failed insert gives id -1.
			ret = Uri.parse(BorrowDatabase.TABLE_PERSONS + "/" + id);
			break;
			
		case TRANSACTION:	
			id = db.insert(BorrowDatabase.TABLE_TRANSACTIONS, null, values);
			// insert returns -1 on failure, so amounts are recomputed only after a row was added.
			if(id>0) {
				//Beträge neu berechnen
				UpdatePersonAmount(db);
			}
			getContext().getContentResolver().notifyChange(CONTENT_URI_TRANSACTION, null);
			ret =  Uri.parse(BorrowDatabase.TABLE_TRANSACTIONS + "/" + id);
			break;
			
		// Unmatched URIs return null but still notify observers of that URI.
		default:
			getContext().getContentResolver().notifyChange(uri, null);			
			break;
		}
		
		
		return ret;
	}
	
	/**
	 * A correlated subquery sets each person's amount to the TOTAL of their unpaid transactions.
	 * TOTAL gives 0.0 instead of NULL when there are no rows, which keeps the not-null column
	 * valid. Example: unpaid 50 and -20 plus a paid 30 gives 30. Every person row is rewritten on
	 * each call.
	 */
	private void UpdatePersonAmount(SQLiteDatabase db) {
		final String updatePerson = "UPDATE " + BorrowDatabase.TABLE_PERSONS + " SET " +
				BorrowDatabase.PERSON_AMOUNT + " = (SELECT TOTAL(" + BorrowDatabase.TRANS_AMOUNT +
				") FROM " + BorrowDatabase.TABLE_TRANSACTIONS + " WHERE " + BorrowDatabase.TRANS_PAID + 
				" IS NULL AND " + BorrowDatabase.TRANS_IDPERSON + "=" + BorrowDatabase.TABLE_PERSONS + "." +
				BorrowDatabase.PERSON_ID + ")";
		db.execSQL(updatePerson);
		
		getContext().getContentResolver().notifyChange(CONTENT_URI_TRANSACTION, null);
		getContext().getContentResolver().notifyChange(CONTENT_URI_PERSON, null);
	}

	@Override
	public boolean onCreate() {
		// The helper opens the database lazily, so the file is created or upgraded on the first
		// getReadableDatabase or getWritableDatabase call.
		database = new BorrowDatabase(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		Cursor cursor = null;
		
		switch (uriMatcher.match(uri)) {
		case PERSON:
			queryBuilder.setTables(BorrowDatabase.TABLE_PERSONS);
			break;
				
		case PERSON_ID:
			queryBuilder.setTables(BorrowDatabase.TABLE_PERSONS);
			// The value comes from a "#" match, so only digits reach this WHERE clause.
			queryBuilder.appendWhere(BorrowDatabase.PERSON_ID + "=" + uri.getLastPathSegment());
			break;
		
		case TRANSACTION:
			queryBuilder.setTables(BorrowDatabase.TABLE_TRANSACTIONS);
			break;
			
		case TRANSACTION_ID:
			queryBuilder.setTables(BorrowDatabase.TABLE_TRANSACTIONS);
			queryBuilder.appendWhere(BorrowDatabase.TRANS_ID + "=" + uri.getLastPathSegment());
			break;
			
		// Returns early with one row and one column: the unpaid total across all persons.
		// Projection, selection and sort order are not used.
		case TRANSACTION_SUM:
			cursor = database.getReadableDatabase()
					.rawQuery("SELECT TOTAL(" + BorrowDatabase.TRANS_AMOUNT + ") FROM " + BorrowDatabase.TABLE_TRANSACTIONS +
							" WHERE " + BorrowDatabase.TRANS_PAID + " IS NULL", null);
			
			return cursor;
			
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		cursor = queryBuilder.query(database.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		// Ties the cursor to the requested URI, so notifyChange on that URI marks it for reload.
		cursor.setNotificationUri(getContext().getContentResolver(),uri);
		
		return cursor;	
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int uri_type = uriMatcher.match(uri);
		
		int ret = 0;
		SQLiteDatabase db = database.getWritableDatabase();
		// As in delete, only the collection URIs are handled, and other matches return 0.
		switch(uri_type) {
		case PERSON:
			ret = db.update(BorrowDatabase.TABLE_PERSONS, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(CONTENT_URI_PERSON, null);
			break;	
			
		case TRANSACTION:
			ret = db.update(BorrowDatabase.TABLE_TRANSACTIONS, values, selection, selectionArgs);
			// Any change to transaction rows can alter amounts or paid dates, so every person
			// total is rebuilt.
			if(ret>0) {
				UpdatePersonAmount(db);
			}
			break;
				
		}
		
		return ret;
	}
}
