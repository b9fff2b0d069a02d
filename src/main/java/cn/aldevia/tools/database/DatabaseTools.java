/*
 * Turns maps and QueryEntity objects into SQL text and runs it against one shared SQLite handle,
 * so callers can create tables, insert, update, delete and query without writing SQL. Each
 * executing method builds a statement with one of the build methods, runs it on the database
 * opened by init, and logs the text through XLog. Identifiers are wrapped in double quotes,
 * numbers are written as they are, and other values are escaped as SQL string literals. init must
 * run before any executing method, because they all use the database field it sets. insert creates
 * a missing table on demand, taking the column types from the value types in the map it is given.
 */
package cn.aldevia.tools.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cn.aldevia.tools.XLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DatabaseTools{

	/**
	 * The single instance handed out by getInstance, created on the first request.
	 */
	private static DatabaseTools databaseTools;
	/**
	 * Set by init and null until then, so a statement run before init throws NullPointerException.
	 */
	private SQLiteDatabase database = null;

	public static DatabaseTools getInstance(){
		if(databaseTools == null){
			databaseTools = new DatabaseTools();
		}
		return databaseTools;
	}
	
	private DatabaseTools(){}

	/**
	 * DatabaseHelper creates classtable on first open; getReadableDatabase returns a writable
	 * handle unless the database can only be opened read-only.
	 */
	public void init(Context context){
		this.database = new DatabaseHelper(context).getReadableDatabase();
	}


	/**
	 * Uses CREATE TABLE IF NOT EXISTS, so calling this for a table that already exists changes
	 * nothing.
	 */
	public void create(String table, Map<String, Object> map)throws SQLException{
		String createSql = buildCreateSql(table, map);
		this.database.execSQL(createSql);
		XLog.debug("execSQL createSql:"+createSql);
	}

	/**
	 * A missing table is created from this same map, so the first row inserted decides the
	 * columns; a later row with a key that is not a column makes execSQL throw SQLException.
	 */
	public void insert(String table, Map<String, Object> map)throws SQLException{
		if (!tableIsExist(table)) {
			create(table, map);
		}
		String insertSql = buildInsertSql(table, map);
		this.database.execSQL(insertSql);
		XLog.debug("execSQL insertSql:"+insertSql);
	}

	/**
	 * With no conditions in queryEntity.query the statement has no where clause and removes every
	 * row of the table.
	 */
	public void delete(QueryEntity queryEntity)throws SQLException{
		String deleteSql = buildDeleteSql(queryEntity);
		this.database.execSQL(deleteSql);
		XLog.debug("execSQL deleteSql:"+deleteSql);
	}

	/**
	 * Null values in updateBasic are skipped, and with no conditions every row of the table is
	 * updated.
	 */
	public void update(Map<String, Object> updateBasic,QueryEntity queryEntity)throws SQLException{
		String updateSql = buildUpdateSql(updateBasic, queryEntity);
		this.database.execSQL(updateSql);
		XLog.debug("execSQL updateSql:"+updateSql);
	}


	/**
	 * Fills a ResultEntity with the table's row count, the requested offset and one map per result
	 * row keyed by column name.
	 */
	public ResultEntity query(QueryEntity queryEntity)throws SQLException{
		ResultEntity resultObject = new ResultEntity();
		// The count is taken without the where clause, so it is the size of the whole table rather
		// than of the filtered result; it is 0 for a null or missing table, since getTableRow
		// swallows the error.
		resultObject.count = getTableRow(queryEntity.table);
		resultObject.offset = queryEntity.offset;
		// A null or empty table name returns only count and offset with an empty list; a named
		// table that does not exist still reaches rawQuery and throws.
		if(queryEntity.table == null || queryEntity.table.equals("")){
			return resultObject;
		}
		
		String querySql = buildQuerySql(queryEntity);
		// No bound arguments are passed because buildQuerySql has already inlined every value into
		// the text.
		Cursor cursor = this.database.rawQuery(querySql, null);
		XLog.debug("execSQL querySql:"+querySql);
		while(cursor.moveToNext()){
			Map<String, Object> rowObject = new HashMap<String, Object>();
			for(int i = 0; i < cursor.getColumnCount(); i++){
				// Each cell is converted by its stored SQLite type: integers become Long, reals
				// Double, text String and null stays null; blob cells match no case and leave no
				// entry for that column.
				switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_NULL:
						rowObject.put(cursor.getColumnName(i), null);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
						rowObject.put(cursor.getColumnName(i), cursor.getLong(i));
					break;
				case Cursor.FIELD_TYPE_FLOAT:
						rowObject.put(cursor.getColumnName(i), cursor.getDouble(i));
					break;
				case Cursor.FIELD_TYPE_STRING:
						rowObject.put(cursor.getColumnName(i), cursor.getString(i));
					break;
				}			
			}
			resultObject.list.add(rowObject);
		}
		cursor.close();
		return resultObject;
	}


	/**
	 * Looks the trimmed name up in sqlite_master as a bound parameter; any error is swallowed and
	 * reported as false.
	 */
	private boolean tableIsExist(String tableName){
		boolean result = false;
		if(tableName == null){
			return false; 
		}
		try{	
			// count(*) yields exactly one row, so the loop reads it once and stops.
			String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
			Cursor cursor = this.database.rawQuery(sql, new String[]{tableName.trim()});
			while (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if(count >0){
					result = true;
				}
				break;
			}	
			cursor.close();
		}catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Returns the row count, or 0 when the name is null, the table is missing or the query fails;
	 * try-with-resources closes the cursor even on the return inside the loop.
	 */
	private int getTableRow(String tableName){
		if(tableName == null){
			return 0; 
		}
		// A table name cannot be a bound parameter in a from clause, so it is quoted with
		// quoteIdentifier instead.
		String sql = "select count(*) as c from "+quoteIdentifier(tableName);
		try(Cursor cursor = this.database.rawQuery(sql, null)){
			while (cursor.moveToNext()) {
				return cursor.getInt(0);
			}
		}catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Only the boxed primitive number types count; BigDecimal, AtomicInteger and other Number
	 * subclasses take the quoted-string path.
	 */
	private static boolean isNumeric(Object obj) {
	    return obj instanceof Integer
	        || obj instanceof Byte
	        || obj instanceof Double
	        || obj instanceof Float
	        || obj instanceof Short
	        || obj instanceof Long;
	  }
	
	private static boolean isBoolean(Object obj) {
		return obj instanceof Boolean;
	}
	
	/**
	 * Doubles every embedded double quote and wraps the result, so my"tab becomes "my""tab"; a
	 * null name becomes the identifier "null" through String.valueOf.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + String.valueOf(name).replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Any value is turned into text and sqlEscapeString wraps it in single quotes with embedded
	 * quotes doubled, so O'Neil becomes 'O''Neil' and a null value becomes the literal 'null'.
	 */
	private static String quoteValue(Object value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	/**
	 * Builds update <table> set col = value ,... plus an optional where clause from
	 * queryEntity.query, where each column maps to operator keys ($lt, $lte, $gt, $gte, $like,
	 * $in) and all conditions are joined with and.
	 */
	public String buildUpdateSql(Map<String, Object> updateBasic,QueryEntity queryEntity){
		StringBuilder updateSql = new StringBuilder();
		updateSql.append("update ");
		updateSql.append(quoteIdentifier(queryEntity.table));
		updateSql.append(" set ");
		
		
		Iterator<Entry<String, Object>> it = updateBasic.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			// Null values are left out of the set list rather than written as NULL, so this cannot
			// clear a column.
			if(entry.getValue() == null) continue;
			Object subjectVal = entry.getValue();
		
			updateSql.append(quoteIdentifier(entry.getKey()) + " = ");
			// Numbers go in through toString, e.g. {age: 30, name: "Li"} gives update "t" set
			// "age" = 30 ,"name" =  'Li'  , in map iteration order before the trailing comma is
			// trimmed.
			if (isNumeric(subjectVal)) {
				updateSql.append(subjectVal);
				updateSql.append(" ,");
			} else if (isBoolean(subjectVal)) {
				// Booleans become 1 or 0 in the set list, while the where clause below appends
				// them as the words true or false.
				updateSql.append((Boolean)subjectVal?1:0);
				updateSql.append(" ,");
			} else {
				updateSql.append(" " + quoteValue(subjectVal) + " ");
				updateSql.append(" ,");
			}
		}	
		// Drops the trailing comma; if every value was null nothing follows set and execSQL
		// rejects the statement.
		if(updateSql.lastIndexOf(",") == updateSql.length()-1){
			updateSql.deleteCharAt(updateSql.length()-1);
		}
		
		StringBuilder queryBuilder = new StringBuilder();
		if(queryEntity.query != null && !queryEntity.query.isEmpty()){
			queryBuilder.append(" where ");
			Iterator<Entry<String, Map<String,Object>>> keys = queryEntity.query
					.entrySet().iterator();
			while (keys.hasNext()) {
				Entry<String, Map<String,Object>> entry = keys.next();
				// A column whose operator map is null adds no condition.
				if(entry.getValue() == null) continue;
				Map<String,Object> subject = entry.getValue();
				String subjectKey = quoteIdentifier(entry.getKey());	
				for(String key : subject.keySet()){
					// Several operators on one column are joined with and, e.g. {age: {$gte: 18,
					// $lt: 30}} gives "age" >= 18  and "age" < 30 in the operator map's iteration
					// order.
					if("$lt".equals(key)){
						Object subjectVal = subject.get("$lt");
						if (isNumeric(subjectVal)) {
							queryBuilder.append(subjectKey + " < " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							queryBuilder.append(subjectKey + " < " + subjectVal + " ");
						} else {
							queryBuilder.append(subjectKey + " < " + quoteValue(subjectVal) + " ");
						}
					}else if("$lte".equals(key)){
						Object subjectVal = subject.get("$lte");
						if (isNumeric(subjectVal)) {
							queryBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							queryBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else {
							queryBuilder.append(subjectKey + " <= " + quoteValue(subjectVal) + " ");
						}
					}else if("$gt".equals(key)){
						Object subjectVal = subject.get("$gt");
						if (isNumeric(subjectVal)) {
							queryBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							queryBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else {
							queryBuilder.append(subjectKey + " > " + quoteValue(subjectVal) + " ");
						}
					}else if("$gte".equals(key)){
						Object subjectVal = subject.get("$gte");
						if (isNumeric(subjectVal)) {
							queryBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							queryBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else {
							queryBuilder.append(subjectKey + " >= " + quoteValue(subjectVal) + " ");
						}
					}else if("$like".equals(key)){
						Object subjectVal = subject.get("$like");
						if (isNumeric(subjectVal)) {
							queryBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							queryBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else {
							queryBuilder.append(subjectKey + " like " + quoteValue(subjectVal) + " ");
						}
					}else if("$in".equals(key)){
						// $in expects a List, and a value of another type throws
						// ClassCastException; each element is written like the scalar operators,
						// numbers bare and text quoted, and the last comma is removed before the
						// closing parenthesis.
						List<Object> subjectVal = (List<Object>)subject.get("$in");
						queryBuilder.append(subjectKey + " in ( ");
						for(Object val:subjectVal){
							if (isNumeric(val)) {
								queryBuilder.append(val + " ,");
							} else if (isBoolean(val)) {
								queryBuilder.append(val + " ,");
							} else {
								queryBuilder.append(quoteValue(val) + " ,");
							}
						}
						if(queryBuilder.lastIndexOf(",") == queryBuilder.length()-1){
							queryBuilder.deleteCharAt(queryBuilder.length()-1);
						}
						queryBuilder.append(")");
					}
					queryBuilder.append(" and ");
				}
			}
			
		// Removes the final and (four characters, leaving its leading spaces); if every operator
		// map was null the clause is a bare where with nothing after it.
		if(queryBuilder.toString().endsWith("and ")){
				queryBuilder.delete(queryBuilder.length()-4, queryBuilder.length());
			}
			updateSql.append(queryBuilder);
		}
		return updateSql.toString();
	}
	
	/**
	 * Appends each non-null entry's column and value in the same pass, so the column list and the
	 * value list stay aligned position by position.
	 */
	public String buildInsertSql(String table,Map<String, Object> insertMap){
		StringBuilder insertBuilder = new StringBuilder();
		StringBuilder insertValueBuilder = new StringBuilder();
		
		insertBuilder.append("INSERT INTO ");
		insertBuilder.append(quoteIdentifier(table));
		insertBuilder.append(" (");
		
		insertValueBuilder.append("(");
		
		
		Iterator<Entry<String, Object>> it = insertMap.entrySet()
				.iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			if(entry.getValue() == null) continue;
			Object subjectVal = entry.getValue();
		
			insertBuilder.append(quoteIdentifier(entry.getKey()) + " ,");
	
			if (isNumeric(subjectVal)) {
				insertValueBuilder.append(subjectVal);
				insertValueBuilder.append(" ,");
			} else if (isBoolean(subjectVal)) {
				insertValueBuilder.append((Boolean)subjectVal?1:0);
				insertValueBuilder.append(" ,");
			} else {
				insertValueBuilder.append(" " + quoteValue(subjectVal) + " ");
				insertValueBuilder.append(" ,");
			}
		}	
		// Both builders end in a comma exactly when at least one entry was written, so one check
		// trims both, e.g. {score: 9.5, ok: true} gives INSERT INTO "t" ("score" ,"ok" ) values
		// (9.5 ,1 ); with no entries the result is INSERT INTO "t" () values  ().
		if(insertBuilder.lastIndexOf(",") == insertBuilder.length()-1){
			insertBuilder.deleteCharAt(insertBuilder.length()-1);
			insertValueBuilder.deleteCharAt(insertValueBuilder.length()-1);
		}
		
		insertBuilder.append(") values ").append(" "+insertValueBuilder.append(")"));
		return insertBuilder.toString();
	}
	
	/**
	 * Builds CREATE TABLE IF NOT EXISTS with an autoincrement _id column and one column per
	 * non-null entry, typed NUMERIC for numbers, BOOL for booleans and TEXT for anything else;
	 * only the value types are used, never the values.
	 */
	public String buildCreateSql(String table, Map<String, Object> createMap) {
		StringBuilder createSql = new StringBuilder();
		createSql.append("CREATE  TABLE IF NOT EXISTS ");
		createSql.append(quoteIdentifier(table));
		createSql.append(" ('_id' INTEGER PRIMARY KEY  AUTOINCREMENT  UNIQUE ,");

		Iterator<Entry<String, Object>> it = createMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, Object> entry = it.next();
			if(entry.getValue() == null) continue;
			Object subjectVal = entry.getValue();

			createSql.append(" " + quoteIdentifier(entry.getKey()) + "  ");
			if (isNumeric(subjectVal)) {
				createSql.append("NUMERIC,");
			} else if (isBoolean(subjectVal)) {
				createSql.append("BOOL,");
			} else {
				createSql.append("TEXT,");
			}
		}
		// With every value null this trims the comma after the _id definition, leaving a table
		// with _id only; otherwise it trims the comma after the last type, e.g. {name: "a", n: 1}
		// ends in "name"  TEXT, "n"  NUMERIC).
		if(createSql.lastIndexOf(",") == createSql.length()-1){
			createSql.deleteCharAt(createSql.length()-1);
		}
		createSql.append(")");
		return createSql.toString();
	}
	
	/**
	 * Builds the select, where, group by, order by and limit parts in separate builders from the
	 * QueryEntity fields and joins them at the end.
	 */
	public String buildQuerySql(QueryEntity queryEntity){
		StringBuilder queryBuilder = new StringBuilder();
		//filter
		queryBuilder.append("select ");
		Iterator<String> filters;
		// Filter entries are column expressions inserted as given, with no quoting; with no filter
		// the query selects every column.
		if(queryEntity.filter != null && queryEntity.filter.size() != 0){
		  filters = queryEntity.filter.iterator();
		
		while (filters.hasNext()) { 
			String filter = filters.next();
			queryBuilder.append(filter+",");
		}
		}else{
			queryBuilder.append(" * ");
		}
		// Only the comma after the last filter is removed; the * branch ends in a space, so
		// nothing is trimmed there.
		if(queryBuilder.lastIndexOf(",") == queryBuilder.length()-1){
			queryBuilder.deleteCharAt(queryBuilder.length()-1);
		}
		queryBuilder.append(" from "+quoteIdentifier(queryEntity.table));
		
		//query
		StringBuilder whereBuilder = new StringBuilder();
		// Same operator handling as buildUpdateSql and buildDeleteSql; a change to one of the
		// three copies has to be repeated in the others for the clauses to match.
		if(queryEntity.query != null && !queryEntity.query.isEmpty()){
			whereBuilder.append(" where ");
			Iterator<Entry<String, Map<String,Object>>> keys = queryEntity.query
					.entrySet().iterator();
			while (keys.hasNext()) {
				Entry<String, Map<String,Object>> entry = keys.next();
				if(entry.getValue() == null) continue;
				Map<String,Object> subject = entry.getValue();
				String subjectKey = quoteIdentifier(entry.getKey());
				Set<String> subjectKeys = subject.keySet();
				for(String key : subjectKeys){
					if("$lt".equals(key)){
						Object subjectVal = subject.get("$lt");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " < " + subjectVal.toString() + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " < " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " < " + quoteValue(subjectVal) + " ");
						}
					}else if("$lte".equals(key)){
						Object subjectVal = subject.get("$lte");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " <= " + quoteValue(subjectVal) + " ");
						}
					}else if("$gt".equals(key)){
						Object subjectVal = subject.get("$gt");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " > " + quoteValue(subjectVal) + " ");
						}
					}else if("$gte".equals(key)){
						Object subjectVal = subject.get("$gte");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " >= " + quoteValue(subjectVal) + " ");
						}
					}else if("$like".equals(key)){
						Object subjectVal = subject.get("$like");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " like " + quoteValue(subjectVal) + " ");
						}
					}else if("$in".equals(key)){
						List<Object> subjectVal = (List<Object>)subject.get("$in");
						whereBuilder.append(subjectKey + " in ( ");
						for(Object val:subjectVal){
							if (isNumeric(val)) {
								whereBuilder.append(val + " ,");
							} else if (isBoolean(val)) {
								whereBuilder.append(val + " ,");
							} else {
								whereBuilder.append(quoteValue(val) + " ,");
							}
						}
						if(whereBuilder.lastIndexOf(",") == whereBuilder.length()-1){
							whereBuilder.deleteCharAt(whereBuilder.length()-1);
						}
						whereBuilder.append(")");
					}
					whereBuilder.append(" and ");
				}
			}
			if(whereBuilder.toString().endsWith("and ")){
				whereBuilder.delete(whereBuilder.length()-4, whereBuilder.length());
			}
		}
		
		//group
		StringBuilder groupbyBuilder = new StringBuilder();
		Iterator<String> groups ;
		// Group columns are written as given, unquoted and comma separated.
		if(queryEntity.group != null && queryEntity.group.size()>0){
			groupbyBuilder.append(" group by ");
			groups = queryEntity.group.iterator();
			while (groups.hasNext()) { 
				String group = groups.next();
				groupbyBuilder.append(group+",");
			}
			if(groupbyBuilder.lastIndexOf(",") == groupbyBuilder.length()-1){
				groupbyBuilder.deleteCharAt(groupbyBuilder.length()-1);
			}
		}
		
		//order
		StringBuilder orderBuilder = new StringBuilder();
		// Any direction other than exactly desc, including DESC, sorts ascending; keys are written
		// unquoted and entries with a null direction are skipped.
		if(queryEntity.order != null && !queryEntity.order.isEmpty()){
			orderBuilder.append(" order by ");
			
			Iterator<Entry<String,String>> it = queryEntity.order.entrySet()
					.iterator();
			while (it.hasNext()) {
				Entry<String,String> entry = it.next();
				if(entry.getValue() == null) continue;
				String subjectVal = entry.getValue();
			
				orderBuilder.append(entry.getKey() + " ");
				
				if ("desc".equals(subjectVal)) {
					orderBuilder.append(" desc,");
				} else {
					orderBuilder.append(" asc,");
				}
				
			}
			if(orderBuilder.lastIndexOf(",") == orderBuilder.length()-1){
				orderBuilder.deleteCharAt(orderBuilder.length()-1);
			}
		}
		
		//limit
		StringBuilder limitBuilder = new StringBuilder();
		// A limit of 0 or less means none; SQLite needs a limit before offset, so an offset alone
		// writes limit -1, which SQLite treats as no limit, e.g. limit 0, offset 20 gives limit -1
		// offset 20 and limit 10, offset 20 gives limit 10 offset 20.
		if(queryEntity.limit > 0){
			limitBuilder.append(" limit " + queryEntity.limit);
		}
		if(queryEntity.offset > 0){
			if(queryEntity.limit <= 0){
				limitBuilder.append(" limit -1");
			}
			limitBuilder.append(" offset " + queryEntity.offset);
		}
	
		// The parts are joined in the order SQL requires: where, then group by, then order by,
		// then limit and offset.
		queryBuilder.append(whereBuilder).append(groupbyBuilder).append(orderBuilder).append(limitBuilder);
		return queryBuilder.toString();
	}
	
	/**
	 * Uses the same where rules as buildQuerySql; a null or empty query yields no where clause, so
	 * the statement deletes every row.
	 */
	public String buildDeleteSql(QueryEntity queryEntity){
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("DELETE FROM ").append(quoteIdentifier(queryEntity.table));
		
		//query
		StringBuilder whereBuilder = new StringBuilder();
		if(queryEntity.query != null && !queryEntity.query.isEmpty()){
			whereBuilder.append(" where ");
			Iterator<Entry<String, Map<String,Object>>> keys = queryEntity.query
					.entrySet().iterator();
			while (keys.hasNext()) {
				Entry<String, Map<String,Object>> entry = keys.next();
				if(entry.getValue() == null) continue;
				Map<String,Object> subject = entry.getValue();
				String subjectKey = quoteIdentifier(entry.getKey());	
				for(String key : subject.keySet()){
					if("$lt".equals(key)){
						Object subjectVal = subject.get("$lt");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " < " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " < " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " < " + quoteValue(subjectVal) + " ");
						}
					}else if("$lte".equals(key)){
						Object subjectVal = subject.get("$lte");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " <= " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " <= " + quoteValue(subjectVal) + " ");
						}
					}else if("$gt".equals(key)){
						Object subjectVal = subject.get("$gt");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " > " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " > " + quoteValue(subjectVal) + " ");
						}
					}else if("$gte".equals(key)){
						Object subjectVal = subject.get("$gte");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " >= " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " >= " + quoteValue(subjectVal) + " ");
						}
					}else if("$like".equals(key)){
						Object subjectVal = subject.get("$like");
						if (isNumeric(subjectVal)) {
							whereBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else if (isBoolean(subjectVal)) {
							whereBuilder.append(subjectKey + " like " + subjectVal + " ");
						} else {
							whereBuilder.append(subjectKey + " like " + quoteValue(subjectVal) + " ");
						}
					}else if("$in".equals(key)){
						List<Object> subjectVal = (List<Object>)subject.get("$in");
						whereBuilder.append(subjectKey + " in ( ");
						for(Object val:subjectVal){
							if (isNumeric(val)) {
								whereBuilder.append(val + " ,");
							} else if (isBoolean(val)) {
								whereBuilder.append(val + " ,");
							} else {
								whereBuilder.append(quoteValue(val) + " ,");
							}
						}
						if(whereBuilder.lastIndexOf(",") == whereBuilder.length()-1){
							whereBuilder.deleteCharAt(whereBuilder.length()-1);
						}
						whereBuilder.append(")");
					}
					whereBuilder.append(" and ");
				}
			}
			
		if(whereBuilder.toString().endsWith("and ")){
				whereBuilder.delete(whereBuilder.length()-4, whereBuilder.length());
			}
			
		}
		queryBuilder.append(whereBuilder);
		
		return queryBuilder.toString();
	}

}
