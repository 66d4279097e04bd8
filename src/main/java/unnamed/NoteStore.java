/*
 * Reads and writes rows of the notes table through SafeDbHelper, mapping them to NoteRecord. Each
 * method gets a database from the helper, runs one query or change, and closes cursor and database
 * in finally, so no handle outlives the call. Exceptions are swallowed: callers see an empty list,
 * null, -1 or 0 instead of an error.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;

public class NoteStore implements ActionComponent {

	SQLiteOpenHelper dbHelper;
	
	public NoteStore(Context context){
		this.dbHelper = new SafeDbHelper(context);
	}

	/**
	 * Nothing to do here: the helper opens the database lazily on each get call.
	 */
	public void open() {
	}

	public void close() {
		this.dbHelper.close();
	}
	
	public ArrayList<NoteRecord> listNotes(int skip, int limit) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<NoteRecord> result = new ArrayList<NoteRecord>();
		try{
			db = this.dbHelper.getReadableDatabase();
			// SQLite reads the limit text as offset then count, so skip 20 and limit 10 yields the
			// 21st to 30th notes, newest _id first.
			String query = SQLiteQueryBuilder.buildQueryString(false, "notes", NoteRecord.COLUMNS, null, null, null, "_id desc", skip+", "+limit);
			cursor = db.rawQuery(query, null);
			
			// On an empty result moveToFirst fails and isAfterLast is already true, so the loop
			// adds nothing.
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				result.add(NoteRecord.fromCursor(cursor));
				cursor.moveToNext();
			}			
		}catch(Exception e){
		}finally{
			if(cursor != null){
				try{
					cursor.close();
				}catch(Exception e1){}
			}
			if(db != null){
				try{
					db.close();
				}catch(Exception e){}
			}
		}
		return result;
	}
	
	public NoteRecord getNote(long id) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		NoteRecord result = null;
		try{
			db = this.dbHelper.getReadableDatabase();
			String query = SQLiteQueryBuilder.buildQueryString(false, "notes", NoteRecord.COLUMNS, "_id="+id, null, null, "_id desc", null);
			cursor = db.rawQuery(query, null);
			
			cursor.moveToFirst();
			// _id is the primary key, so at most one row matches; the loop keeps the last one
			// read, or null if none.
			while(!cursor.isAfterLast()){
				result = NoteRecord.fromCursor(cursor);
				cursor.moveToNext();
			}			
		}catch(Exception e){
		}finally{
			if(cursor != null){
				try{
					cursor.close();
				}catch(Exception e1){}
			}
			if(db != null){
				try{
					db.close();
				}catch(Exception e){}
			}
		}
		return result;
	}
		
	public long insertNote(NoteRecord record){
		SQLiteDatabase db = null;
		long id = -1;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			id = db.insert("notes", null, record.toContentValues());
			// insert returns -1 on failure, so the record keeps its old id unless a row was added.
			if(id >= 0){
				record.setId(id);
			}
		}catch(Exception e){
			
		}finally{
			if(db != null){
				try{					
					db.close();
				}catch(Exception e1){}
			}
		}
		return id;
	}
	
	public int updateNote(NoteRecord record){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			// Rows are matched by the record's id; the return is the number of rows changed, 0
			// when none match or on error.
			count = db.update("notes", record.toContentValues(), "_id="+record.getId(), null);
		}catch(Exception e){
			
		}finally{
			if(db != null){
				try{					
					db.close();
				}catch(Exception e1){}
			}
		}
		return count;
	}
	
	public int deleteNote(NoteRecord record){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			count = db.delete("notes", "_id="+record.getId(), null);
			// Zero rows removed is only logged; the caller still gets 0 back.
			if(count <= 0){
				Log.e("meobuerror","###delete record FAILED, don't know why? id:"+record.getId());
			}
		}catch(Exception e){}
		finally{
			if(db != null){
				try{					
					db.close();
				}catch(Exception e1){}
			}
		}
		return count;
	}
	
	public int deleteNoteById(long id){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			count = db.delete("notes", "_id="+id, null);
			if(count <= 0){
				Log.e("meobuerror","###delete record FAILED, don't know why? id:"+id);
			}
		}catch(Exception e){}
		finally{
			if(db != null){
				try{					
					db.close();
				}catch(Exception e1){}
			}
		}
		return count;
	}
	
	public int deleteAll(){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			count = db.delete("notes", null, null);
		}catch(Exception e){
			
		}finally{
			if(db != null){
				try{					
					db.close();
				}catch(Exception e1){}
			}
		}
		return count;
	}	
	
}
