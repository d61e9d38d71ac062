/*
 * Keeps key/value settings in the bg_cfg table through a ColumnKeyableDataTable keyed by column
 * "k", with values in "v". Reads try a market-specific key "m<marketId>.<name>" before the plain
 * key. checkUpdate compares a server timestamp with the stored "latestmodified" value and, when
 * they differ, fetches device/cfg with this object as callback. onResponse writes every returned
 * row and tells observers which values changed. Writes and reloads are synchronized, while reads
 * are not.
 */
package org.zaltarix;

import java.util.ArrayList;

public class Config implements AjaxRequest.Callback{
    private static final String TAG="Configer";
    private static final String MODIFIED_KEY="latestmodified";
    private SqlTable.ColumnKeyableDataTable mConfig;
    private String mMarketId ;
    private ArrayList<Main.ConfigChangeObserver> mObservers;
    
    private void fireConfigChanged(String key, String oldValue, String newValue) {
        if(mObservers != null) {
            for(Main.ConfigChangeObserver co: mObservers) {
                co.onConfigChanged(key, oldValue, newValue);
            }
        }
    }
    
    public void addObserver(Main.ConfigChangeObserver co) {
        if(mObservers == null) mObservers = new ArrayList<Main.ConfigChangeObserver>(5);
        mObservers.add(co);
    }
    
    public Config(String market_id) {
        mMarketId = market_id;
        mConfig = new SqlTable.ColumnKeyableDataTable(Util.getDB(),"SELECT * FROM bg_cfg","k",10000);
    }
    
    public synchronized void reload() {
        mConfig.reload();
    }
   
    /**
     * 保存数据集中的配置项，并通知发生变化的项。
     * @param ds
     */
    public synchronized void setCfg(MemoryDataSet<?> ds) {
        // Consumes the data set's cursor. The old value comes from getString, so an absent key
        // reads as "". Example: "" then "x" fires; "ON" then "on" does not, since the test ignores
        // case.
        while(ds.next()) {
            String key = ds.get("k");
            String oldValue = getString(key);
            String now = ds.get("v");
            setCfg(ds.get("k"),ds.get("v"));
            if(oldValue != now && (oldValue == null || !oldValue.equalsIgnoreCase(now))) {
                    fireConfigChanged(key, oldValue, now);
            }
        }
    }

    /**
     * Inserts a new row when the key has no id, otherwise updates column "v" of the existing row
     * by id, then saves it.
     */
    public synchronized void setCfg(String name, Object value) {
        boolean isSet=false;
        String id= mConfig.getIdByKey(name);
        if(id == null) {
            isSet = true;
        }
        String[] arow = mConfig.getRowByKey(name);
        if(isSet) {
            arow = mConfig.newRow();
            mConfig.set("k",name);
            mConfig.set("v",value);
        } else {
        	mConfig.set(id, "v", value);
        }
        mConfig.save(arow);
    }

    /**
     * The timestamp is stored as soon as the asynchronous fetch is issued, so a failed fetch is
     * not retried until a different ts arrives.
     */
    public synchronized void checkUpdate(String ts) {
        String modify=mConfig.getColValByKey(MODIFIED_KEY, "v", "0");
        if(!modify.equals(ts)) {
            AjaxRequest.rpcGet("device", "cfg", this);
            setCfg(MODIFIED_KEY, ts);
        }
    }

    public synchronized String getServerLastModified() {
        return mConfig.getColValByKey(MODIFIED_KEY, "v", "0");
    }

    /**
     * Example: with market "7", name "x" looks up "m7.x" first and falls back to "x", then to dft.
     */
    public String getString(String name, String dft) {
        String ret = null;
        if (mMarketId != null) {
            ret = mConfig.getColValByKey("m" + mMarketId + "." + name, "v", null);
            if (ret != null) return ret;
        }
        return mConfig.getColValByKey(name, "v", dft);
    }
    
    public String getString(String name) {
        return getString(name, "");
    }

    /**
     * The default is passed as text and parsed back; stored text that is not a number throws
     * NumberFormatException.
     */
    public int getInt(String name, int dft) {
        return Integer.parseInt(getString(name, dft+""));
    }
    public float getFloat(String name, float dft) {
        return Float.parseFloat(getString(name, dft+""));
    }
    public long getLong(String name, long dft) {
        return Long.parseLong(getString(name, dft+""));
    }
    /**
     * Only "false" in any case and "0" read as false; any other stored text, including "", reads
     * as true.
     */
    public boolean getBoolean(String name, boolean dft) {
        String v = getString(name, null);
        return  v == null ? dft : !("false".equalsIgnoreCase(v) || "0".equals(v));
    }

    public void onRequestOpen(AjaxRequest req) {
    }

    /**
     * If reading or saving throws, the executor reports onRequestError and cycles the response
     * itself.
     */
    public void onResponse(AjaxResponse resNeededCycled) {
        setCfg(resNeededCycled.getDataSet());
        resNeededCycled.cycle();
    }

    public void onRequestError(Exception ex) {
    }
}
