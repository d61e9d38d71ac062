package org.zaltarix;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SqlSet of one table, the one the query's FROM names, kept in step with the database: rows
 * are changed in memory and written back by save().
 */
public class SqlTable extends SqlSet {
    private static final Pattern FROM = Pattern.compile("\\bfrom\\s+(\\w+)", Pattern.CASE_INSENSITIVE);

    protected String mTable;
    protected String mSql;
    protected int mMax;

    public SqlTable(DB db, String sql, int max) {
        super(db, sql, max);
        Matcher m = FROM.matcher(sql);
        if (!m.find()) {
            throw new RuntimeException("No table in `" + sql + "`.");
        }
        mTable = m.group(1);
        mSql = sql;
        mMax = max;
    }

    /**
     * Reads the rows again from the database.
     */
    public void reload() {
        Cursor rs = mDb.singleQuery(mSql);
        try {
            clear();
            maxRs = mMax;
            readMetaData(rs);
            loadResultSet(rs);
        } finally {
            mDb.closeQuery(rs);
        }
    }

    /**
     * An empty row, appended and made current, so set(col, value) fills it. Its id stays null
     * until save() inserts it.
     */
    public String[] newRow() {
        row = new String[columns.size()];
        items.add(row);
        return row;
    }

    public void set(String col, Object value) {
        row[columns.get(col)] = value == null ? null : value.toString();
    }

    public void set(String id, String col, Object value) {
        row(indexOf(ID_NAME, id))[columns.get(col)] = value == null ? null : value.toString();
    }

    /**
     * Inserts a row that has no id yet and keeps the new id in it; updates a row that has one.
     */
    public void save(String[] r) {
        ContentValues cv = new ContentValues();
        for (Map.Entry<String, Integer> c : columns.entrySet()) {
            if (!ID_NAME.equals(c.getKey())) cv.put(c.getKey(), r[c.getValue()]);
        }
        int idx = columns.get(ID_NAME);
        SQLiteDatabase db = mDb.getWritableDatabase();
        if (r[idx] == null) {
            r[idx] = String.valueOf(db.insertOrThrow(mTable, null, cv));
        } else {
            db.update(mTable, cv, ID_NAME + "=?", new String[]{r[idx]});
        }
    }

    /**
     * A table whose rows are found by the value of one column, such as bg_cfg by "k".
     */
    public static class ColumnKeyableDataTable extends SqlTable {
        private String mKey;

        public ColumnKeyableDataTable(DB db, String sql, String keyColumn, int max) {
            super(db, sql, max);
            mKey = keyColumn;
        }

        public String getIdByKey(String key) {
            int pos = indexOf(mKey, key);
            return pos < 0 ? null : getId(pos);
        }

        public String[] getRowByKey(String key) {
            int pos = indexOf(mKey, key);
            return pos < 0 ? null : row(pos);
        }

        public String getColValByKey(String key, String col, String def) {
            int pos = indexOf(mKey, key);
            String v = pos < 0 ? null : get(pos, col);
            return v == null ? def : v;
        }
    }
}
