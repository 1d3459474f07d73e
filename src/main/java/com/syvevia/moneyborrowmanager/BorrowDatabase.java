/*
 * Defines the SQLite schema for people and their money transactions, builds it with two sample
 * people on first open, and brings older databases forward by adding columns. The table and column
 * name constants are shared with the content provider, which uses them to build every query. The
 * person amount column holds a cached figure that the provider recomputes from the transactions
 * table.
 */
package com.syvevia.moneyborrowmanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BorrowDatabase extends SQLiteOpenHelper {
	public static final String DB_NAME = "Borrow.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
	 * column needs a matching step there.
	 */
	public static final int DB_VERSION = 3;
	public static SQLiteDatabase Instance = null;
	
	public static final String TABLE_PERSONS = "tperson";
	public static final String PERSON_ID = "_id";
	public static final String PERSON_NAME = "_name";
	public static final String PERSON_LOOKUP = "_lookup";
	public static final String PERSON_PHONEID = "_phoneid";
	/**
	 * Cached sum of this person's unpaid transaction amounts, starting at 0 for a new person.
	 */
	public static final String PERSON_AMOUNT = "_amount";
	public static final String PERSON_COMMENT = "_comment";
	
	public static final String TABLE_TRANSACTIONS = "ttrans";
	public static final String TRANS_ID = "_id";
	public static final String TRANS_IDPERSON = "_id_person";
	public static final String TRANS_DATE = "_date";
	public static final String TRANS_COMMENT = "_comment";
	public static final String TRANS_AMOUNT = "_amount";
	/**
	 * NULL means the transaction is still open; any timestamp marks it paid, and all amount totals
	 * count only NULL rows.
	 */
	public static final String TRANS_PAID = "_paid";
	public static final String TRANS_REF = "_reference"; 
	
	public BorrowDatabase(Context ctx) {
		super(ctx, DB_NAME, null, DB_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {

		// onCreate writes the full current schema, including the paid and reference columns, so a
		// fresh install never runs onUpgrade.
		String CREATE_PERSONS_TABLE = "CREATE TABLE " + TABLE_PERSONS + " (" + PERSON_ID +
				" integer primary key autoincrement," + PERSON_NAME + " text not null," +
				PERSON_AMOUNT + " integer not null default 0," + PERSON_LOOKUP + " text," +
				PERSON_PHONEID + " integer," + PERSON_COMMENT + " text" + ")";

		db.execSQL(CREATE_PERSONS_TABLE);
		
		// The date column fills itself with the insert time when the caller leaves it out.
		String CREATE_TRANS_TABLE = "CREATE TABLE " + TABLE_TRANSACTIONS + " (" + TRANS_ID +
				" integer primary key autoincrement," + TRANS_IDPERSON + " integer not null," +
				TRANS_DATE + " DATETIME DEFAULT CURRENT_TIMESTAMP," + TRANS_AMOUNT + " integer not null," +
				TRANS_COMMENT + " text," + TRANS_PAID + " DATETIME," +
				TRANS_REF + " integer" + ")";
		
		db.execSQL(CREATE_TRANS_TABLE);
		
		//Einträge einfügen
		ContentValues cv = new ContentValues();
		cv.put(PERSON_NAME,"Test Person 1");
		cv.put(PERSON_COMMENT,"This is a test entry");
		db.insert(TABLE_PERSONS, null, cv);
		// Clearing resets the values so the second insert starts from an empty set.
		cv.clear();
		
		cv.put(PERSON_NAME,"Test Person 2");
		cv.put(PERSON_COMMENT,"This is a test entry");
		db.insert(TABLE_PERSONS, null, cv);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are separate ifs rather than else branches, so a version 1 database gets both
		// columns, paid first, then reference.
		if(oldVersion<2) {
			//paid hinzufügen
			db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " + TRANS_PAID + " DATETIME");
		}
		if(oldVersion<3) {
			//reference hinzufügen
			db.execSQL("ALTER TABLE " + TABLE_TRANSACTIONS + " ADD COLUMN " + TRANS_REF + " integer");
		}
	}

}
