/*
 * Opens the app's SQLite database by fixed name and version, and on first creation builds
 * classtable, the key-value table that SimpleStorage reads and writes.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	public static final String DB_NAME = "data_base";
	public static final int DB_VERSION = 1;
	
	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);

	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v("onCreate", "populating new database");
		// Each row holds one text value addressed by a table name and a key, with _id assigned by
		// SQLite.
		String createSql = "create table if not exists classtable(_id integer primary key autoincrement,_data text,_key varchar(200),_table varchar(100))";
		db.execSQL(createSql);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
}
