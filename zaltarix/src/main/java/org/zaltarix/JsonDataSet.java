/*
 * Keeps rows from a JSON array and reads their cells by column name. readMetaData turns the header
 * into the columns map, and each reader looks up the column's index there before calling opt on a
 * row. A reader takes its row in one of three ways: the current row that next() set, a row picked
 * by position in items, or a JSONArray passed in by the caller. Changes to the row list (add,
 * insert, remove, reverse, shuffle, clear) put the cursor back to -1. insert and remove also move
 * the per-row tags in rowTags, which are keyed by position.
 */
package org.zaltarix;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Row set built from a JSON array whose first element lists the column names and whose other
 * elements are rows. Cells are read by column index, and next() iterates from a cursor starting at
 * -1.
 */
public class JsonDataSet implements MemoryDataSet<JSONArray>{
    
    /**
     * The column name that both getId overloads look up. Being static, it applies to every
     * instance at once.
     */
    protected static String ID_NAME="id";
    
    /**
     * Rows in their current order. Positions in this list are what the positional readers, the
     * cursor and the rowTags keys all refer to.
     */
    protected ArrayList<JSONArray> items;
    
    /**
     * Extra values per row, keyed first by row position and then by tag name. ensureRowTags
     * creates the map only when the first tag is saved.
     */
    private HashMap<Integer,HashMap<String,Object>> rowTags;

    /**
     * Maps a column name to its index inside every row array.
     */
    protected Map<String,Integer> columns;

    /**
     * Set only by a successful next(). It stays null until then, and still holds the last row
     * after next() returns false.
     */
    protected JSONArray row;
    protected int maxRs=10000;
    /**
     * A cursor of -1 means no row has been read yet, so the first next() moves it to index 0.
     */
    protected int cursor=-1;
    
    /**
     * Walks the one data row and prints "Rock,27". The number 27 is turned into text by getString
     * through toString.
     */
    public static void main(String[] args) throws JSONException{
        JsonDataSet ds=new JsonDataSet("[['name','age'],['Rock',27]]");
        while(ds.next()){
            System.out.println(ds.getString("name")+","+ds.getString("age"));
        }
    }
    
    /**
     * One empty header row and no data rows.
     */
    private static String EMPTY="[[]]";
    /**
     * Element 0 must be the header array, and every later element must be a row array.
     */
    public JsonDataSet(JSONArray arrayset){
        try{
            JSONArray metaData=arrayset.getJSONArray(0);
            readMetaData(metaData);
            
            // An input of just a header, such as [["a"]], gives 0 here and an empty set.
            int rows=arrayset.length()-1;
            if(rows<0){
                throw new RuntimeException("Invalid json data format.");
            }
            // Rows are kept as the arrays from the input, so modify() also changes them in the
            // caller's array.
            items=new ArrayList<JSONArray>(rows);
            
            // The loop runs from 1 to rows inclusive, so the header is skipped and all length-1
            // rows are taken. If any element is not an array, getJSONArray throws and the whole
            // construction fails.
            for(int i=1;i<=rows;i++){
                JSONArray row=arrayset.getJSONArray(i);
                items.add(row);
            }
        }catch(JSONException e){
            // Shape errors in the array leave as an unchecked exception. Only the String
            // constructor can still throw JSONException, and only while parsing the text.
            throw new RuntimeException("Unwellformed dataSet data array format.");
        }
    }
    
    /**
     * Starts with no columns and no rows. Because the count is 0, setMetaData may be called
     * afterwards to define the columns.
     */
    public JsonDataSet() throws JSONException{
        this(new JSONArray(EMPTY));
    }
    
    /**
     * Text that is not valid JSON throws JSONException here, before the array constructor runs.
     */
    public JsonDataSet(String json) throws JSONException {
        this(new JSONArray(json));
    }
    
    public void trace(){
        System.out.println("----DS------");
        System.out.println("cursor:"+cursor);
        System.out.println("count:"+getCount());
        if(items!=null){
            System.out.println("size:"+items.size());
        }
    }

    @Override
    public Map<String, Integer> getColumns() {
        return columns;
    }

    @Override
    public JSONArray getCurrentRow() {
        return row;
    }
    
    /**
     * Because the map is created lazily, sets that never save a tag skip the work in shiftTags.
     */
    private void ensureRowTags(){
        if(rowTags==null){
            rowTags=new HashMap<Integer,HashMap<String,Object>>();
        }
    }
    
    /**
     * Each column name is taken with optString, so a header like ["name","age"] maps name to 0 and
     * age to 1.
     */
    protected void readMetaData(JSONArray metaData){
        final int len = metaData.length();
        
        columns = new HashMap<String, Integer>(len);
        
        for(int i=0;i<len;i++){
            String r=metaData.optString(i);
            // If a column name appears twice, the later index wins.
            columns.put(r,i);
        }
    }
    
    /**
     * Columns may only be replaced while there are no rows, since existing rows were laid out by
     * the old indices.
     */
    public void setMetaData(Map<String, Integer> columns){
        if(getCount()>0){
            throw new RuntimeException("Make sure this set is empty before set metadata.");
        }
        // The given map is stored as it is. Later changes the caller makes to that map change
        // every lookup in this set.
        this.columns = columns;
    }
    
    public JSONArray getRow(int pos){
        return items.get(pos);
    }
    
    /**
     * The cursor keeps advancing past the end, so next() stays false until reset() is called.
     */
    public boolean next(){
        // With two rows, the calls return true with cursor 0, true with cursor 1, then false with
        // cursor 2 and false with cursor 3.
        ++cursor; 
        if(cursor>=items.size()){
            return false;
        }
        row=items.get(cursor);
        return true;
    }
    
    public String get(String name){
        // The column must exist; a missing name has no index to read.
        return row.optString(columns.get(name));
    }

    public int getCount(){
        return items.size();
    }

    public String getString(String name) {
        
        // This check gives an error that names the column. The readers without it fail when a null
        // index is unboxed.
        final Integer col = columns.get(name);
        if(col == null){
            throw new RuntimeException("No such column `"+name+"`.");
        }
        
        // A null or absent cell reads as "".
        final Object v=row.opt(col);       
        return v==null?"":v.toString();
    }
    
    public JSONArray row(){
        return row;
    }
    
    /**
     * The index comes from columns without a check, so an unknown name fails when it is unboxed.
     * def is returned when opt gives null.
     */
    public Object getObject(int pos,String name,String def){
        JSONArray row=items.get(pos);
        Object v= row.opt(columns.get(name));
        return v!=null?v:def;
    }
    
    public String getString(int pos,String name) {
        Integer col = columns.get(name);
        if(col == null){
            throw new RuntimeException("No such column `"+name+"`.");
        }

        JSONArray row=items.get(pos);
        Object v= row.opt(col);
        return v==null?"":v.toString();
    }
    
    @Override
    public int getInt(int pos,String name){
        // Looks up the row by position in items, independent of the cursor and of the current row.
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        // Empty reads as 0. Non-numeric text throws NumberFormatException.
        return Util.isEmpty(value)?0:Integer.parseInt(value.toString());
    }
    
    /**
     * The fallback def is used when Util.isEmpty judges the cell empty. Otherwise the cell's
     * string form is returned.
     */
    @Override
    public String get(int pos,String name,String def){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:value.toString();
    }
    
    @Override
    public int getInt(int pos,String name,int def){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:Integer.parseInt(value.toString());
    }

    @Override
    public float getFloat(int pos,String name){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0f:Float.parseFloat(value.toString());
    }

    @Override
    public double getDouble(int pos,String name){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0d:Double.parseDouble(value.toString());
    }

    /**
     * Non-zero Integers are true; "0", "false" and "FALSE" are false; any other non-empty value is
     * true. For example "1" and "no" both give true here, while getBoolean(name) returns false for
     * both.
     */
    @Override
    public boolean getBoolean(int pos,String name){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        boolean result=false;
        if(Util.isEmpty(value)){
            result=false;
        }else if(value instanceof Integer){
            // An Integer cell is tested before the string cases, so a stored number 0 gives false
            // and 5 gives true.
            result=((Integer)value)!=0;
        }else if("0".equals(value)){
            result=false;
        }else if("false".equals(value) || "FALSE".equals(value)){
            result=false;
        }else{
            result=true;
        }
        return result;
    }

    @Override
    public long getLong(int pos,String name){
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0L:Long.parseLong(value.toString());
    }
    
     /**
      * Formatters are cached per pattern. An empty cell gives "".
      */
     @Override
    public String getDateStr(int pos,String name, String fmt) {
        // The formatter cache is created on first use and shared by every getDateStr and
        // getLongDateStr overload on this set. Each pattern string gets one SimpleDateFormat, and
        // SimpleDateFormat is not thread-safe.
        if(dsMap==null){
            dsMap = new HashMap<String,SimpleDateFormat>();
        }
        SimpleDateFormat sdf=dsMap.get(fmt);
        if(sdf==null){
            sdf=new SimpleDateFormat(fmt);
            dsMap.put(fmt,sdf);
        }
        Date date= getDate(pos,name);
        return date==null?"":sdf.format(date);
    }
    
    @Override
    public String getDateStr(int pos,String name) {
        return getDateStr(pos,name,"yyyy-MM-dd");
    }

    @Override
    public Date getDate(int pos,String name) {
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        try {
            // The raw value only decides whether the result is null. The text that is parsed comes
            // from getString for the same cell, and is read with the Util.DATE_DB_YMDHMS format.
            return Util.isEmpty(value)?null:Util.DATE_DB_YMDHMS.parse(getString(pos,name));
        }catch(ParseException e) {
            // A parse failure is rethrown unchecked, with the column name as its message.
            throw new RuntimeException(name,e);
        }
    }

    
    /**
     * Reads the current row, so next() must have returned true first. An unknown column fails when
     * its index is unboxed.
     */
    public Object getObject(String name){
        return row.opt(columns.get(name));
    }
    
    /**
     * def is returned when opt gives null for this cell.
     */
    public Object getObject(String name,Object def){
        Object v= row.opt(columns.get(name));
        return v!=null?v:def;
    }
    
    @Override
    public int getInt(String name){
        // Empty cells read as 0, and other text must parse as an int.
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0:Integer.parseInt(value.toString());
    }
    
    @Override
    public String get(String name,String def){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:value.toString();
    }
    
    @Override
    public int getInt(String name,int def){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:Integer.parseInt(value.toString());
    }

    @Override
    public float getFloat(String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0f:Float.parseFloat(value.toString());
    }

    @Override
    public double getDouble(String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0d:Double.parseDouble(value.toString());
    }

    @Override
    public boolean getBoolean(String name){
        Object value=row.opt(columns.get(name));
        // Only Integers and text equal to "true" in any case give true.
        return Util.isEmpty(value)?false:value instanceof Integer?((Integer)value)!=0:Boolean.parseBoolean(value.toString());
    }

    @Override
    public long getLong(String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0L:Long.parseLong(value.toString());
    }
    
    /**
     * The formatter cache, keyed by pattern string. It is declared here but shared with the
     * positional date readers above.
     */
    private HashMap<String,SimpleDateFormat> dsMap;
    public String getDateStr(String name, String fmt) {
        if(dsMap==null){
            dsMap = new HashMap<String,SimpleDateFormat>();
        }
        SimpleDateFormat sdf=dsMap.get(fmt);
        if(sdf==null){
            sdf=new SimpleDateFormat(fmt);
            dsMap.put(fmt,sdf);
        }
        // getDate returns null for an empty cell, which this turns into "".
        Date date= getDate(name);
        return date==null?"":sdf.format(date);
    }

    
    public String getDateStr(String name) {
        return getDateStr(name,"yyyy-MM-dd");
    }

    /**
     * The current-row form of the positional getDate. It parses getString(name) with the same
     * format and wraps failures in the same way.
     */
    public Date getDate(String name) {
        Object value=row.opt(columns.get(name));
        Date result=null;
        if(Util.isEmpty(value)){
            result=null;
        }else{
            try {
                result=Util.DATE_DB_YMDHMS.parse(getString(name));
            }catch(ParseException e) {
                // A parse failure is rethrown with the column name as its message.
                throw new RuntimeException(name,e);
            }
        }
        return result;
    }
    
    @Override
    public String getLongDateStr(String name, String fmt) {
        // The cell holds epoch milliseconds read through getLong. For example, 86400000 gives
        // "1970-01-02" under the default pattern when the default time zone is UTC.
        final long time=getLong(name);
        // A time of 0 counts as no date and yields "".
        if(time==0){
            return "";
        }
        if(dsMap==null){
            dsMap = new HashMap<String,SimpleDateFormat>();
        }
        SimpleDateFormat sdf=dsMap.get(fmt);
        if(sdf==null){
            sdf=new SimpleDateFormat(fmt);
            dsMap.put(fmt,sdf);
        }
        return sdf.format(new Date(time));
    }
    
    @Override
    public String getLongDateStr(String name) {
        return getLongDateStr(name,"yyyy-MM-dd");
    }

    @Override
    public String getLongDateStr(int pos,String name, String fmt) {
        // The positional form: the time comes from getLong(pos,name), and 0 again gives "".
        final long time=getLong(pos,name);
        if(time==0){
            return "";
        }
        if(dsMap==null){
            dsMap = new HashMap<String,SimpleDateFormat>();
        }
        SimpleDateFormat sdf=dsMap.get(fmt);
        if(sdf==null){
            sdf=new SimpleDateFormat(fmt);
            dsMap.put(fmt,sdf);
        }
        return sdf.format(new Date(time));
    }

    /**
     * The row comes from the caller and need not belong to this set. Only this set's column
     * indices are applied to it.
     */
    public String getString(JSONArray row,String name) {
        
        final Integer col = columns.get(name);
        if(col == null){
            throw new RuntimeException("No such column `"+name+"`.");
        }
        
        final Object v=row.opt(col);       
        return v==null?"":v.toString();
    }
    
    public int getInt(JSONArray row,String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0:Integer.parseInt(value.toString());
    }
    
    public String get(JSONArray row,String name,String def){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:value.toString();
    }
    
    public int getInt(JSONArray row,String name,int def){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?def:Integer.parseInt(value.toString());
    }

    public float getFloat(JSONArray row,String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0f:Float.parseFloat(value.toString());
    }

    public double getDouble(JSONArray row,String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0d:Double.parseDouble(value.toString());
    }

    public boolean getBoolean(JSONArray row,String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?false:value instanceof Integer?((Integer)value)!=0:Boolean.parseBoolean(value.toString());
    }

    public long getLong(JSONArray row,String name){
        Object value=row.opt(columns.get(name));
        return Util.isEmpty(value)?0L:Long.parseLong(value.toString());
    }

    public String getDateStr(JSONArray row,String name, String fmt) {
        if(dsMap==null){
            dsMap = new HashMap<String,SimpleDateFormat>();
        }
        SimpleDateFormat sdf=dsMap.get(fmt);
        if(sdf==null){
            sdf=new SimpleDateFormat(fmt);
            dsMap.put(fmt,sdf);
        }
        Date date= getDate(row,name);
        return date==null?"":sdf.format(date);
    }

    public String getDateStr(JSONArray row,String name) {
        return getDateStr(row,name,"yyyy-MM-dd");
    }

    public Date getDate(JSONArray row,String name) {
        Object value=row.opt(columns.get(name));
        try {
            return Util.isEmpty(value)?null:Util.DATE_DB_YMDHMS.parse(getString(row,name));
        }catch(ParseException e) {
            throw new RuntimeException(name,e);
        }
    }

    /**
     * A factory that behaves exactly like the JSONArray constructor, including its
     * RuntimeException on a malformed shape.
     */
    public static JsonDataSet from(JSONArray jsonArray) {
        return new JsonDataSet(jsonArray);
    }

    /**
     * Consumes the source's cursor, so the source must be at its start to copy every row. The rows
     * are shared, not copied.
     */
    public void add(JsonDataSet set) {
        while(set.next()){
            items.add(set.getCurrentRow());
        }
    }

    @Override
    public void clear() {
        // The columns survive clear, so rows with the same layout can be added afterwards without
        // calling setMetaData.
        reset();
        items.clear();
        if(rowTags!=null){
            rowTags.clear();
        }
    }

    @Override
    public JSONArray remove(int index) {
        // Any index change invalidates the cursor, so it is reset.
        reset();
        // The removed row's own tags are dropped first, so shifting cannot let them land on the
        // row that moves into its place.
        if(rowTags!=null && rowTags.containsKey(index)){
            rowTags.remove(index);
        }
        JSONArray removed=items.remove(index);
        // Rows after the removed one each move down by one, and so do their tags. For example,
        // removing index 2 with tags at 1, 2 and 3 drops the tag at 2, moves 3 to 2 and leaves 1
        // where it is.
        shiftTags(index+1,-1);
        return removed;
    }

    /**
     * Tags are keyed by position: those of the rows from `from` on move by `by` with their rows.
     */
    private void shiftTags(int from,int by){
        if(rowTags!=null){
            HashMap<Integer,HashMap<String,Object>> moved=new HashMap<Integer,HashMap<String,Object>>();
            for(Map.Entry<Integer,HashMap<String,Object>> e:rowTags.entrySet()){
                // A new map is built rather than editing keys in place, so shifted keys cannot
                // collide with entries that are still to be visited.
                moved.put(e.getKey()>=from?e.getKey()+by:e.getKey(),e.getValue());
            }
            rowTags=moved;
        }
    }

    @Override
    public JsonDataSet reverse() {
        // Tags are keyed by position and would point at other rows after reversing, so reversing
        // is refused while any exist.
        if(rowTags!=null && rowTags.size()>0){
            throw new UnsupportedOperationException();
        }
        reset();
        if(items!=null){
            Collections.reverse(items);
        }
        return this;
    }

    @Override
    public void reset() {
        cursor=-1;
    }

    @Override
    public JSONArray row(int position) {
        return items.get(position);
    }

    @Override
    public String getId(int rowIndex) {
        // The row is read by position, and the id cell is read with JSONArray.getString. Both a
        // missing id column and a failing cell read end in the same RuntimeException.
        JSONArray r=row(rowIndex);
        Integer index=columns.get(ID_NAME);
        if(index==null){
            throw new RuntimeException("id column is not contained in this row.");
        }
        try{
            return r.getString(index);
        }catch(JSONException ex){
            throw new RuntimeException("id column is not contained in this row.");
        }
    }

    @Override
    public String getId() {
        Integer index=columns.get(ID_NAME);
        if(index==null){
            throw new RuntimeException("id column is not contained in this row.");
        }
        try{
            return row.getString(index);
        }catch(JSONException ex){
            throw new RuntimeException("id column is not contained in this row.");
        }
    }

    @Override
    public void insert(int index, JSONArray row) {
        // The inserted row takes position index, so the tags from index upward move up by one. For
        // example, inserting at 1 moves a tag at 1 to 2.
        items.add(index, row);
        shiftTags(index,1);
        reset();
    }

    @Override
    public void add(JSONArray row) {
        // Appending changes no existing position, so tags stay as they are, but the cursor is
        // still reset.
        items.add(row);
        reset();
    }

    @Override
    public String get(int pos, String name) {
        // Unlike get(pos,name,def), a cell that opt returns as null reads as "" here.
        JSONArray row=items.get(pos);
        Object value=row.opt(columns.get(name));
        return value==null?"":value.toString();
    }

    @Override
    public void modify(String name,Object v) {
        try{
            // Writes into the current row through JSONArray.put. An index past the row's end
            // lengthens the row.
            row.put(columns.get(name), v);
        }catch(JSONException ex){
            throw new RuntimeException(ex);
        }
    }
    
    public void modify(int pos,String name,Object v) {
        // Writes by position, leaving the cursor and the current row as they are.
        JSONArray array=items.get(pos);
        try{
            array.put(columns.get(name), v);
        }catch(JSONException ex){
            throw new RuntimeException(ex);
        }
    }

    @Override
    public boolean hasColumn(String name) {
        return columns.containsKey(name);
    }

    @Override
    public void remove(JSONArray row) {
        // The row must belong to this set.
        int pos=items.indexOf(row);
        remove(pos);
    }

    @Override
    public Pagenation<JSONArray> toPagenation() {
        // A single page whose size is at least 10.
        return new Pagenation<JSONArray>(1, 1, Math.max(10,getCount()), this);
    }

    @Override
    public void add(MemoryDataSet<JSONArray> set) {
        // Each row goes through add(JSONArray), so this set's cursor is reset on every row. The
        // source's cursor is used up, as in the JsonDataSet overload.
        while(set.next()){
            add(set.getCurrentRow());
        }
    }

    @Override
    public int indexOf(String colName, Object colVal) {
        int len=items.size();
        for(int i=0;i<len;i++){
            // Cells are read through get(pos,name), so the number 27 compares equal to "27", and
            // an absent cell compares equal to "".
            String value=get(i,colName);
            // colVal is compared against the cell's string form, so pass a String.
            if(value==colVal || (value!=null && value.equals(colVal))){
                // The first matching position is returned, and -1 means no row matched.
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Tags sit outside the row arrays, so they never show up in the JSON data. They are keyed by
     * the row's current position.
     */
    public void saveTag(int pos,String key,Object value){
        ensureRowTags();
        HashMap<String,Object> map = rowTags.get(pos);
        if(map==null){
            map=new HashMap<String,Object>(8);
            rowTags.put(pos, map);
        }
        
        // A null value deletes the key, and a row left with no tags loses its map.
        if(value==null){
            map.remove(key);
            if(map.size()==0){
                rowTags.remove(pos);
            }
        }else{
            map.put(key,value);
        }
    }
    
    /**
     * saveTag never keeps a null value, so def covers both a row with no tags and a key that was
     * never set.
     */
    public Object getTag(int pos,String key,Object def){
        if(rowTags!=null && rowTags.containsKey(pos)){
            Object value=rowTags.get(pos).get(key);
            return value!=null?value:def;
        }
        return def;
    }

    @Override
    public Map<String, String> toRowMap() {
        // Reads the current row, so next() must have been called first.
        if(getCount()>0){
            Map<String,String> map=new HashMap<String,String>();
            Set<String> keys=columns.keySet();
            for(String col:keys){
                // The values come from get(col) on the current row, so cells come back as
                // optString text.
                map.put(col, get(col));
            }
            return map;
        }else{
            // With no rows, an immutable empty map is returned whatever the columns are.
            return Collections.emptyMap();
        }
    }

    @Override
    public void shuffle() {
        // As with reverse, tags would point at other rows.
        if(rowTags!=null && rowTags.size()>0){
            throw new UnsupportedOperationException();
        }
        reset();
        // The cursor is reset first, because every position is about to change.
        Collections.shuffle(items);
    }
}
