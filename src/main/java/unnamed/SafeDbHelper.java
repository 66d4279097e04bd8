/*
 * Owns the safe.db SQLite file at schema version 6, shared by the note and voice memo stores. A
 * fresh install runs onCreate, which builds all four tables in their final shape. An older file
 * runs onUpgrade, whose steps are cumulative, so a version 3 file passes the 4, 5 and 6 steps in
 * that order.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SafeDbHelper extends SQLiteOpenHelper {

	public SafeDbHelper(Context context) {
		// Raising this number is what triggers onUpgrade on existing installs; each new step needs
		// a matching oldVersion test.
		super(context, "safe.db", null, 6);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table contents(_id integer primary key autoincrement, type integer not null, path text not null, thumbnail text not null, date integer not null, fileext text default null, name text default null, folder integer default 0, location integer default 0);");
		db.execSQL("create table folders(_id integer primary key autoincrement, name text default null, folder integer default 0);");
		db.execSQL("create table notes(_id integer primary key autoincrement, date integer not null, name text default null, content text default null);");
		db.execSQL("create table voicememo(_id integer primary key autoincrement, date integer not null, name text not null, path text not null);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(oldVersion < 2){
			db.execSQL("ALTER TABLE contents ADD COLUMN folder integer default 0;");
			db.execSQL("ALTER TABLE contents ADD COLUMN fileext text default null;");
			db.execSQL("ALTER TABLE contents ADD COLUMN name text default null;");
			db.execSQL("create table folders(_id integer primary key autoincrement, name text default null, folder integer default 0);");
		}
		if(oldVersion < 3){
			db.execSQL("create table notes(_id integer primary key autoincrement, date integer not null, name text default null, content text default null);");
		}
		if(oldVersion < 4){
			// Errors in this and the next step are swallowed, so a failing ALTER does not stop the
			// later steps.
			try {
				db.execSQL("ALTER TABLE contents ADD COLUMN where integer default 0;");
			} catch (Exception e) {

			}
		}
		if(oldVersion < 5){
			try {
				db.execSQL("ALTER TABLE contents ADD COLUMN location integer default 0;");
			} catch (Exception e) {

			}
		}
		if(oldVersion < 6){
			db.execSQL("create table voicememo(_id integer primary key autoincrement, date integer not null, name text not null, path text not null);");
		}
	}

}
