/*
 * Declares a row set kept in memory, with a cursor that next() moves, reads of the current row by
 * column name, reads of any row by index, and edits that add, insert, remove, reorder or shuffle
 * rows. Column positions come from getColumns(). As the tests use them, JsonDataSet and SqlSet
 * restart the cursor after remove(int) and reverse(), and both report an unknown column as "No
 * such column `x`.".
 */
package org.zaltarix;

import java.util.Date;
import java.util.Map;

/**
 * A row set held in memory: a cursor moved by next(), named reads of the current row, and reads
 * by position.
 */
public interface MemoryDataSet<T> {
    boolean next();
    String get(String name);
    Map<String, Integer> getColumns();
    T getCurrentRow();
    int getInt(int pos, String name);
    String get(int pos, String name, String def);
    int getInt(int pos, String name, int def);
    float getFloat(int pos, String name);
    double getDouble(int pos, String name);
    boolean getBoolean(int pos, String name);
    long getLong(int pos, String name);
    String getDateStr(int pos, String name, String fmt);
    String getDateStr(int pos, String name);
    Date getDate(int pos, String name);
    int getInt(String name);
    String get(String name, String def);
    int getInt(String name, int def);
    float getFloat(String name);
    double getDouble(String name);
    boolean getBoolean(String name);
    long getLong(String name);
    String getLongDateStr(String name, String fmt);
    String getLongDateStr(String name);
    String getLongDateStr(int pos, String name, String fmt);
    void clear();
    T remove(int index);
    MemoryDataSet<T> reverse();
    void reset();
    T row(int position);
    String getId(int rowIndex);
    String getId();
    void insert(int index, T row);
    void add(T row);
    String get(int pos, String name);
    void modify(String name, Object v);
    boolean hasColumn(String name);
    void remove(T row);
    Pagenation<T> toPagenation();
    void add(MemoryDataSet<T> set);
    /**
     * In JsonDataSet this gives the index of the row whose column matches the value as text, so
     * indexOf("age", "31") finds the cell that holds the number 31.
     */
    int indexOf(String colName, Object colVal);
    Map<String, String> toRowMap();
    void shuffle();
}
