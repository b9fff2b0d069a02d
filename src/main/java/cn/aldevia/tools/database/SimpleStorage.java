/*
 * Stores text values in the single classtable table, addressed by a table name and a key, with
 * each call opening its own connection through DatabaseHelper and closing it once the work is
 * done. save updates the row for an existing table and key or inserts one otherwise; the two get
 * methods read one value or all values of a table, and delete removes one key or a whole table.
 * init must supply the Context before the first call.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.aldevia.tools.XLog;

import java.util.ArrayList;
import java.util.List;

public class SimpleStorage {
	private static SimpleStorage simpleStorage;
	Context context;
	private final static String TYPE = "simpleStorage";
	
	public static SimpleStorage getInstance(){
		if(simpleStorage == null){
			simpleStorage = new SimpleStorage();
		}
		return simpleStorage;
	}
	
	public void init(Context context){
		this.context = context;
	}
	
	
	private SimpleStorage() {
		super();
	}
	
	/**
	 * Returns false on any exception, including a missing Context, instead of throwing.
	 */
	public boolean save(
			String table, String key,
			String value) {
		try {
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			boolean isHave = false;
			// String.valueOf keeps a null table or key matching the text "null"
			Cursor c = db.rawQuery("select count(*) from classtable where _table=? and _key=?",
					new String[]{String.valueOf(table), String.valueOf(key)});
			if(c!=null)
			{
				while(c.moveToNext())
				{
					int count = c.getInt(0);
					if(count > 0 )
					{
						isHave = true;
					}
					break;
				}
				c.close();
			}
			// Checking before writing keeps at most one row per table and key, as long as every
			// write to classtable goes through this method.
			if(isHave)
			{
				db.execSQL("UPDATE  classtable SET _data=? WHERE _table=? and _key=?",
						new Object[]{value, String.valueOf(table), String.valueOf(key)});
				db.close();
			}else{
				db.execSQL("insert into classtable (_data,_key,_table) values(?,?,?)",
						new Object[]{value, String.valueOf(key), String.valueOf(table)});
				db.close();
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Returns the empty string when no row matches, so a missing key cannot be told apart from a
	 * stored empty value.
	 */
	public String  get(String table,
			String key) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from classtable where _table=? and _key=?",
				new String[]{String.valueOf(table), String.valueOf(key)});
		String value = "";
		if(c!=null){
			while(c.moveToNext()){
				try {
					value = c.getString(c.getColumnIndex("_data"));
					break;
				} catch (Exception e) {
					XLog.debug(""+e.toString());
				}
			}
			c.close();
		}
		db.close();
		return value;
	}
	
	/**
	 * Returns every stored value of the table in cursor order, or an empty list when there are
	 * none.
	 */
	public List<String> get(String table) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		SQLiteDatabase db = databaseHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select * from classtable where _table=?",
				new String[]{String.valueOf(table)});
		List<String> list = new ArrayList<String>();
		if(c!=null){
			while(c.moveToNext()){
				try {
					list.add(c.getString(c.getColumnIndex("_data")));
				} catch (Exception e) {
					XLog.debug(""+e.toString());
				}
			}
			c.close();
		}
		db.close();
		return list;
	}
	
	public boolean delete(String table ,
			String key)
	{
			try {
			DatabaseHelper databaseHelper = new DatabaseHelper(context);
			SQLiteDatabase db = databaseHelper.getWritableDatabase();
			// A null or empty key deletes every row of the table instead of a single entry.
			if (key!= null && !"".equals(key))
					db.execSQL("delete FROM classtable  WHERE _table=? and _key=?",
							new Object[]{String.valueOf(table), key});
			else 
				db.execSQL("delete FROM classtable  WHERE _table=?",
						new Object[]{String.valueOf(table)});
				db.close();
			} catch (Exception e) {
				return false;
			}
			return true;
		}
	
}
