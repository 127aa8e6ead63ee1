/*
 * Keeps lottery results in a SQLite database of two tables with the same columns. "lotter" holds
 * every saved record and is read back as a full list or as the newest entry for a company, while
 * "results" holds one remembered result per date and company. newInstance hands out one shared
 * helper, although the constructor stays public. Each method opens the database itself, so callers
 * need no setup order.
 */
package uv.app.config;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	
	private static final String DATABASE_NAME = "thelotter";
	
	    Context mContext;
	private static DBHelper dbHelper=null;
	/**
	 * Creates the helper on the first call and returns that same object afterwards; the context
	 * passed on later calls is ignored.
	 */
	public static DBHelper newInstance(Context context) {
		if(dbHelper==null)
			dbHelper = new DBHelper(context);
		return dbHelper;
	}
	 public DBHelper(Context context){
		 // This is schema version 1; raising the number makes the framework run onUpgrade.
		 super(context,DATABASE_NAME, null, 1);
	 }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("tag12"," create table ");
		db.execSQL("create table lotter (id integer primary key, result text,cdate DATETIME,company text)");
		db.execSQL("create table results (id integer primary key,result text,cdate DATE,company text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both tables are dropped, so every stored row is lost on an upgrade before onCreate
		// rebuilds them.
		db.execSQL("DROP TABLE IF EXISTS " + "lotter");
		db.execSQL("DROP TABLE IF EXISTS " + "results");
		onCreate(db);
	}

	public ArrayList<LotteryBean> getRecords() {
		SQLiteDatabase db  = this.getReadableDatabase();
		Cursor cur 		   = db.rawQuery("select  id,result,cdate,company from lotter order by cdate desc", null);
		cur.moveToFirst();
		LotteryBean lb;
		ArrayList<LotteryBean> arrLb = new ArrayList<LotteryBean>();
		while (!cur.isAfterLast()) {
			// The constructor takes result, company and date, which is why columns 1, 3 and 2 are
			// read in that order.
			lb= new LotteryBean(cur.getString(1),cur.getString(3),cur.getString(2));
			lb.setId(cur.getInt(0));
			arrLb.add(lb);
			cur.moveToNext();
		}
		cur.close();
		return arrLb;
	}

	/**
	 * Returns the stored result for the given date and company, or stores and returns the given one.
	 */
	public String insertResult(String date,String result, String company) {
		SQLiteDatabase db  = this.getWritableDatabase();
		String firstnum=result;
		Cursor cur 		   = db.rawQuery("select result from results where cdate=? and company=?",
				new String[]{String.valueOf(date), String.valueOf(company)});
		// A match means this date and company were stored earlier, so the stored result wins over
		// the argument. Example: a first call for some date with "POWER BALL" and "12" inserts and
		// returns "12"; a later call with the same date and company but "34" inserts nothing and
		// returns "12".
		if(cur != null  && cur.getCount()>0)
        {
            cur.moveToFirst();
            firstnum = cur.getString(cur.getColumnIndex("result"));
            Log.d("tag12",firstnum);
        }
		else{
			
			ContentValues cv= new ContentValues();
			cv.put("cdate",date);	
			cv.put("result",result);
			cv.put("company", company);
			db.insert("results", null, cv);
		}
		if (cur != null) cur.close();
		return firstnum;
	}
	

	public void saveRecord(LotteryBean lb) {
		SQLiteDatabase db  = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put("cdate", lb.getDate());	
		cv.put("result", lb.getResult());
		cv.put("company", lb.getCompany());
		// Nothing checks for duplicates here; the id column is an integer primary key, so each
		// insert gets a new id.
		db.insert("lotter", null, cv);
	}

	public LotteryBean getInfobyCompany(String comp) {
		SQLiteDatabase db  = this.getReadableDatabase();
		// LIMIT 1 with descending cdate keeps only the newest row, so the loop below runs at most
		// once.
		Cursor cur 		   = db.rawQuery("select  id,result,cdate,company from lotter  where company=? order by cdate desc LIMIT 1",
				new String[]{String.valueOf(comp)});
		cur.moveToFirst();
		LotteryBean lb = new LotteryBean();
		while (!cur.isAfterLast()) {
			lb.setResult(cur.getString(1));
			lb.setDate(cur.getString(2));
			lb.setCompany(cur.getString(3));
			lb.setId(cur.getInt(0));
			cur.moveToNext();
		}
		cur.close();
		// When the company has no row, the bean comes back as the no-argument constructor built
		// it, with no field set from the table.
		return lb;
	}

}
