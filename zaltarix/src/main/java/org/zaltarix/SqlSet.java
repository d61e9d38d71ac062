/*
 * Runs one SQL query through DB and copies every result row into memory as String arrays, closing
 * the cursor before the constructor returns. A map from column name to index, built from the
 * cursor, lets callers read either the current row chosen by next or any row by position. String
 * values are converted to numbers, booleans and dates on demand. The static q and getRow helpers
 * build a set from SQL text, and getRow also moves onto the first row. Removing rows or reversing
 * them resets the cursor.
 */
package org.zaltarix;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 将查询结果读到内存中.
 */
public class SqlSet implements MemoryDataSet<String[]> {

    /**
     * Column name that both getId overloads look up.
     */
    protected static String ID_NAME = "id";

	protected String[] row;// current row.

	protected Map<String,Integer> columns;

	/**
	 * Index of the current row. -1 means before the first row, which is where reset returns it.
	 */
	protected int cursor = -1;

	/**
	 * Per-instance cap on rows read. loadResultSet counts it down and throws once more than 10000
	 * rows arrive.
	 */
	protected int maxRs = 10000;

    protected DB mDb;

	protected ArrayList<String[]> items;

	/**
	 * Takes only the DB handle and leaves items and columns null.
	 */
	public SqlSet(){
        mDb = Util.getDB();
    }

    /**
     * readMax only sizes the list's initial capacity and does not limit the rows read. The cursor
     * is closed through the DB even when reading throws.
     */
    public SqlSet(DB db,String sql,int readMax){
        mDb = db;
        items = new ArrayList<String[]>(readMax);
        Cursor rs = null;
        try {
            rs = mDb.singleQuery(sql);
            readMetaData(rs);
            loadResultSet(rs);
        }finally {
            if (rs != null){
                mDb.closeQuery(rs);
            }
        }
    }

    public SqlSet(String sql,int readMax){
        this(Util.getDB(),sql,readMax);
    }

	public void trace() {
		System.out.println("----DS------");
		System.out.println("cursor:" + cursor);
		System.out.println("count:" + getCount());
		if (this.items != null) {
			System.out.println("size:" + this.items.size());
		}
	}

    /**
     * Both overloads throw when the result has no "id" column.
     */
    public String getId(int rowIndex){
        String[] r = this.row(rowIndex);
        Integer idx = columns.get(ID_NAME);
		if (null == idx){
			throw new RuntimeException("id column is not yet loaded.");
		}
        return r[idx];
    }

    public String getId(){
        Integer idx = columns.get(ID_NAME);
		if (null == idx){
			throw new RuntimeException("id column is not yet loaded.");
		}
        return row[idx];
    }

	public Map<String, Integer> getColumns(){
		return this.columns;
	}

	/**
	 * The cursor is reset because reversal changes which row each index points to.
	 */
	public SqlSet reverse() {
		this.reset();
		if (items != null) {
			Collections.reverse(items);
		}
		return this;
	}

	public String[] getCurrentRow(){
		return this.row;
	}

	protected void loadResultSet(Cursor rs){
		int len = this.columns.size();
		while (rs.moveToNext()){
			// Example: with maxRs at 10000, the 10001st row drives it to -1 and the load throws.
			this.maxRs--;
			if (this.maxRs < 0){
				throw new RuntimeException("Max result size accured @");
			}
			String[] cs = new String[len];
			for (int i=0;i<len ;i++ ) {
				// Each column is read as a string by position, matching the indexes readMetaData
				// stored.
				cs[i] = rs.getString(i);
			}
			this.items.add(cs);
		}
	}

	protected void readMetaData(Cursor md){
		int len = md.getColumnCount();
		this.columns = new HashMap<String,Integer>(len);
		for (int i=0; i<len; i++) {
			this.columns.put(md.getColumnName(i), i);
		}
	}

	/**
	 * Every call advances the cursor, even past the end. After false, row still holds the last
	 * row, and reset is needed to iterate again.
	 */
	public boolean next(){
		cursor++;
		if (cursor >= this.items.size()){
			return false;
		}else{
			this.row = this.items.get(cursor);
			return true;
		}
	}

	/**
	 * The current-row getters read the row selected by next and throw for an unknown column. The
	 * string getters turn a null value into "".
	 */
	public String get(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String v = this.row[col];
		if (v == null){
			v = "";
		}
		return v;
	}

	public int getCount(){
		return this.items.size();
	}

	public String getString(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		if (o == null){
			o = "";
		}
		return o;
	}

	/**
	 * Empty values, as judged by Util.isEmpty, give 0 (or the given default). Non-numeric text
	 * throws NumberFormatException.
	 */
	public int getInt(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? 0 : Integer.parseInt(o);
	}

	public String get(String name, String def){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? def : o;
	}

	public int getInt(String name,int def){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? def : Integer.parseInt(o);
	}

	public float getFloat(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? 0f : Float.parseFloat(o);
	}

	public double getDouble(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? 0 :  Double.parseDouble(o);
	}

	public boolean getBoolean(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		// Only "false", "0" and "null" count as false, so "1" or "no" give true. The positional
		// getBoolean instead accepts only "true" in any case.
		return Util.isEmpty(o) ? false : !("false".equals(o) || "0".equals(o) || "null".equals(o));
	}

	public long getLong(String name){
		Integer col = this.columns.get(name);
		if (col == null){
			throw new RuntimeException("No such column `" + name + "`." );
		}
		String o = this.row[col];
		return Util.isEmpty(o) ? 0L : Long.parseLong(o);
	}

	/**
	 * Date formats cached by pattern and shared by every instance.
	 */
	private static HashMap<String,SimpleDateFormat> dsMap;

	/**
	 * The column holds epoch milliseconds, and 0 or an empty value gives "".
	 */
	public String getLongDateStr(String col,String format){
		long v = this.getLong(col);
		if (v == 0){
			return "";
		}
		if (dsMap == null){
			dsMap = new HashMap<String,SimpleDateFormat>();
		}
		SimpleDateFormat df = dsMap.get(format);
		if (df == null){
			df = new SimpleDateFormat(format);
			dsMap.put(format,df);
		}
		return df.format(new Date(v));
	}

	public String getLongDateStr(String col){
		return this.getLongDateStr(col,"yyyy-MM-dd");
	}

	public String getLongDateStr(int pos, String col, String format){
		long v = this.getLong(pos, col);
		if (v == 0){
			return "";
		}
		if (dsMap == null){
			dsMap = new HashMap<String,SimpleDateFormat>();
		}
		SimpleDateFormat df = dsMap.get(format);
		if (df == null){
			df = new SimpleDateFormat(format);
			dsMap.put(format,df);
		}
		return df.format(new Date(v));
	}

	// query
	public static SqlSet q(DB db, String sqlStr, Object... params){
		// Util.fillSqlParams merges the parameters into the SQL text before the query runs.
		return q(db, Util.fillSqlParams(sqlStr, params));
	}

	public static SqlSet q(String sqlStr, Object... params){
		return q(Util.fillSqlParams(sqlStr,params));
	}

	/**
	 * These helpers start the row list with capacity 16 and read all rows.
	 */
	public static SqlSet q(String sqlStr){
		return new SqlSet(sqlStr,16);
	}

	public static SqlSet q(DB db, String sqlStr){
		return new SqlSet(db,sqlStr,16);
	}

	public static SqlSet q(String sqlStr,int rowsize){
		return new SqlSet(sqlStr,rowsize);
	}

	/**
	 * Advances onto the first row so the current-row getters work right away. Returns null when
	 * the query has no rows.
	 */
	public static SqlSet getRow(String sqlStr){
		SqlSet ds = q(sqlStr,1);
		if (ds.getCount() > 0){
			ds.next();
		}else{
			ds = null;
		}
		return ds;
	}

	public static SqlSet getRow(DB db, String sqlStr, Object... params){
		return getRow(db, Util.fillSqlParams(sqlStr, params));
	}

	public static SqlSet getRow(DB db, String sqlStr){
		SqlSet ds = q(db, sqlStr);
		if (ds.getCount() > 0){
			ds.next();
		}else{
			ds = null;
		}
		return ds;
	}

	public static SqlSet getRow(String sqlStr, Object... params){
		return getRow(Util.fillSqlParams(sqlStr, params));
	}

	public void reset(){
        cursor = -1;
	}

	/**
	 * Positional getters index items directly, so an out-of-range position throws. An unknown
	 * column name unboxes a null index and throws NullPointerException instead of the "No such
	 * column" message.
	 */
	public int getInt(int pos,String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				return Integer.parseInt(v);
			}
		}
        return 0;
	}

	/**
	 * A null cell is returned as null; def is used only for a null row.
	 */
	public String get(int pos, String name, String def){
		String[] row = this.items.get(pos);
		return row != null ? row[this.columns.get(name)] : def;
	}

	public int getInt(int pos,String name,int def){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				return Integer.parseInt(v);
			}
		}
		return def;
	}

	public float getFloat(int pos, String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				return Float.parseFloat(v);
			}
		}
		return 0;
	}

	public double getDouble(int pos, String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				return Double.parseDouble(v);
			}
		}
		return 0;
	}

	public boolean getBoolean(int pos,String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				// Boolean.parseBoolean is true only for "true" ignoring case, so "1" gives false
				// here.
				return Boolean.parseBoolean(v);
			}
		}
        return false;
	}

	public long getLong(int pos,String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				return Long.parseLong(v);
			}
		}
        return 0L;
	}

	public String getDateStr(int pos,String name,String format){
		if (dsMap == null){
			dsMap = new HashMap<String,SimpleDateFormat>();
		}
		SimpleDateFormat df = dsMap.get(format);
		if (df == null){
			df = new SimpleDateFormat(format);
			dsMap.put(format,df);
		}
		Date date = this.getDate(pos,name);
		return date == null ? "" : df.format(date);
	}

	public String getDateStr(int pos,String name){
		return getDateStr(pos,name,"yyyy-MM-dd");
	}

	/**
	 * Parses with Util.DATE_DB_YMDHMS and wraps a ParseException in a RuntimeException carrying
	 * the column name. Empty values give null, which getDateStr turns into "".
	 */
	public Date getDate(int pos,String name){
		String[] row = this.items.get(pos);
		if (row != null){
			String v = row[this.columns.get(name)];
			if (!Util.isEmpty(v)){
				try {
					return Util.DATE_DB_YMDHMS.parse(v);
				} catch (ParseException e) {
					throw new RuntimeException(name, e);
				}
			}
		}
		return null;
	}

	public String[] row(int position) {
		return this.items.get(position);
	}

	public void insert(int index,String[] row){
		throw new UnsupportedOperationException();
	}

	public void add(String[] row){
		throw new UnsupportedOperationException();
	}

	public String get(int pos, String name){
		String[] row = this.items.get(pos);
		return row != null ? row[this.columns.get(name)] : "";
	}

	/**
	 * Writes into the current row, storing "" for null. The positional overload calls toString
	 * directly.
	 */
	public void modify(String name,Object v){
		Object o = v == null ? "" : v;
		this.row[this.columns.get(name)] = o.toString();
	}

	public void modify(int pos,String name,Object v){
		String[] arr = this.items.get(pos);
		arr[this.columns.get(name)] = v.toString();
	}

	public boolean hasColumn(String name){
		return this.columns.containsKey(name);
	}

	/**
	 * Both removals reset the cursor because later rows shift down one index.
	 */
	public String[] remove(int index){
        this.reset();
		return this.items.remove(index);
	}

	public void remove(String[] row){
        this.reset();
		this.items.remove(row);
	}

	/**
	 * Copies the current row, so next must already have been called. An empty set gives an
	 * immutable empty map.
	 */
	public Map<String,String> toRowMap(){
		Map<String,String> map;
		if (this.getCount() > 0){
			map = new HashMap<String,String>();
			Set<String> keys = this.columns.keySet();
			for (String col: keys) {
			    map.put(col, this.get(col));
			}
		}else{
			map = Collections.emptyMap();
		}
		return map;
	}

    public void add(MemoryDataSet<String[]> set) {
        while (set.next()) {
            this.add(set.getCurrentRow());
        }
    }

    /**
     * Compares the stored strings with equals, so a non-String colVal such as an Integer never
     * matches. Returns the first matching index, or -1.
     */
    public int indexOf(String colName, Object colVal){
        int len = items.size();
		for (int i = 0; i < len; i++) {
			String v = this.get(i, colName);
			if (v == colVal || (v != null && v.equals(colVal))){
				return i;
			}
		}
        return -1;
    }

	public void clear(){
		if (this.items != null){
            this.items.clear();
        }
        this.reset();
	}

	/**
	 * Only allowed while the set has no rows, since existing rows are laid out by the old map.
	 */
	public void setMetaData(Map<String,Integer> md){
		if (this.getCount() > 0){
			throw new RuntimeException("Make sure this set is empty before set metadata.");
		}
		this.columns = md;
	}

	public Pagenation<String[]> toPagenation(){
		return new Pagenation<String[]>(1, 1, Math.max(10, this.getCount()), this);
	}

    /**
     * The cursor is not reset, so a following next continues from the old index over the reordered
     * rows.
     */
    public void shuffle(){
        Collections.shuffle(items);
    }
}
