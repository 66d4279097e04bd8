/*
 * Mirrors NoteStore for the voicememo table, mapping rows to VoiceMemo with list, get, insert and
 * delete but no update. Every call gets a database from its own SafeDbHelper, does one operation
 * and closes what it opened in finally. Failures are swallowed and surface only as an empty list,
 * null, -1 or 0.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import java.util.ArrayList;

public class VoiceMemoStore implements ActionComponent {

	/**
	 * Both stores create their own helper over the same safe.db file.
	 */
	SQLiteOpenHelper dbHelper;
	
	public VoiceMemoStore(Context context){
		this.dbHelper = new SafeDbHelper(context);
	}

	public void open() {
	}

	public void close() {
		this.dbHelper.close();
	}
	
	public ArrayList<VoiceMemo> listVoiceMemos(int skip, int limit) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		ArrayList<VoiceMemo> result = new ArrayList<VoiceMemo>();
		try{
			db = this.dbHelper.getReadableDatabase();
			// The limit text is offset then count: skip 0 and limit 5 gives the five highest ids.
			String query = SQLiteQueryBuilder.buildQueryString(false, "voicememo", VoiceMemo.COLUMNS, null, null, null, "_id desc", skip+", "+limit);
			cursor = db.rawQuery(query, null);
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				result.add(VoiceMemo.fromCursor(cursor));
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
					// Closing here also forces the helper to reopen the database on the next call.
					db.close();
				}catch(Exception e){}
			}
		}
		return result;
	}
	
	public VoiceMemo getVoiceMemo(long id) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		VoiceMemo result = null;
		try{
			db = this.dbHelper.getReadableDatabase();
			// Filtering on the primary key leaves zero or one row, so result is that memo or null.
			String query = SQLiteQueryBuilder.buildQueryString(false, "voicememo", VoiceMemo.COLUMNS, "_id="+id, null, null, "_id desc", null);
			cursor = db.rawQuery(query, null);
			
			cursor.moveToFirst();
			while(!cursor.isAfterLast()){
				result = VoiceMemo.fromCursor(cursor);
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
		
	public long insertVoiceMemo(VoiceMemo record){
		SQLiteDatabase db = null;
		long id = -1;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			id = db.insert("voicememo", null, record.toContentValues());
			// Only a real row id (0 or more) is copied back into the record; -1 means the insert
			// failed.
			if(id >= 0){
				record.setRecordId(id);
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
	
	public int deleteVoiceMemo(VoiceMemo record){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			count = db.delete("voicememo", "_id="+record.getRecordId(), null);
			// A delete that matches nothing is logged but not treated as an error.
			if(count <= 0){
				Log.e("meobuerror","###delete record FAILED, don't know why? id:"+record.getRecordId());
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
	
	public int deleteVoiceMemoById(long id){
		SQLiteDatabase db = null;
		int count = 0;
		try{
			db = this.dbHelper.getWritableDatabase();
			
			count = db.delete("voicememo", "_id="+id, null);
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
			
			// A null where clause removes every row in the table.
			count = db.delete("voicememo", null, null);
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
