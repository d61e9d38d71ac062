/*
 * Checks Config against the database that Util.init sets up. Each case writes through one Config
 * and reads through a fresh instance, so the values must come back from storage. The cases cover a
 * market-prefixed key that wins over its base key, typed reads with defaults, the rule for reading
 * booleans, and observers that hear only real changes.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    private Config cfg;

    @Before
    public void setUp() {
        // No server is needed, because Config works on the local database only.
        Util.init(RuntimeEnvironment.getApplication(), null);
        cfg = new Config(null);
    }

    @Test
    public void settingsPersist() {
        cfg.setCfg("a", "1");
        cfg.setCfg("b", "2");
        cfg.setCfg("a", "3");
        Config c = new Config(null);
        assertEquals("3", c.getString("a"));
        assertEquals("2", c.getString("b"));
    }

    @Test
    public void marketOverride() {
        cfg.setCfg("x", "base");
        cfg.setCfg("m7.x", "seven");
        // A key written as "m7.x" wins for market "7" only; market "8" and a null market fall back
        // to the base key "x".
        assertEquals("seven", new Config("7").getString("x"));
        assertEquals("base", new Config("8").getString("x"));
        assertEquals("base", new Config(null).getString("x"));
        assertEquals("d", new Config("7").getString("y", "d"));
    }

    @Test
    public void typedReads() {
        cfg.setCfg("i", 42);
        cfg.setCfg("l", 12345678901L);
        cfg.setCfg("f", 1.5f);
        Config c = new Config(null);
        assertEquals(42, c.getInt("i", 0));
        assertEquals(7, c.getInt("none", 7));
        assertEquals(12345678901L, c.getLong("l", 0));
        assertEquals(1.5f, c.getFloat("f", 0f), 0f);
        assertEquals(2.5f, c.getFloat("none", 2.5f), 0f);
    }

    @Test
    public void booleanRule() {
        // Only "false" in any case and "0" read as false. Every other stored text, even "no" or
        // "", reads as true.
        String[] falses = {"false", "FaLsE", "0"}, trues = {"true", "1", "no", ""};
        for (String v : falses) cfg.setCfg("k" + v, v);
        for (String v : trues) cfg.setCfg("k" + v, v);
        Config c = new Config(null);
        for (String v : falses) assertFalse(v, c.getBoolean("k" + v, true));
        for (String v : trues) assertTrue(v, c.getBoolean("k" + v, false));
        assertTrue(c.getBoolean("none", true));
        assertFalse(c.getBoolean("none", false));
    }

    @Test
    public void observersSeeOnlyChanges() throws Exception {
        cfg.setCfg("a", "1");
        cfg.setCfg("b", "x");
        cfg.setCfg("d", "old");
        List<String> seen = new ArrayList<String>();
        cfg.addObserver((k, o, n) -> seen.add(k + ":" + o + ":" + n));
        // The first row gives the column names. "a" is unchanged and sends nothing, "c" is new and
        // reports an empty old value, and "d" reports old and new. "b" changes only in case, so it
        // is stored as "X" yet sends no event.
        cfg.setCfg(new JsonDataSet("[['k','v'],['a','1'],['b','X'],['c','2'],['d','new']]"));
        assertEquals(Arrays.asList("c::2", "d:old:new"), seen);
        assertEquals("X", new Config(null).getString("b"));
    }
}
