/*
 * Runs JsonDataSet and SqlSet through the same operations to show that they agree: cursor reads,
 * reads by index, date formatting, SQL placeholders, missing columns, cursor restarts, tags and
 * row maps. setUp fills the config table bg_cfg with keys a, b and c through Config, and the SQL
 * cases query that table.
 */
package org.zaltarix;

import static org.junit.Assert.*;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataSetTest {
    private DB db;

    @Before
    public void setUp() {
        Util.init(RuntimeEnvironment.getApplication(), null);
        db = Util.getDB();
        Config c = new Config(null);
        c.setCfg("a", "x");
        c.setCfg("b", "O'Brien");
        c.setCfg("c", "5");
    }

    @Test
    public void jsonRows() throws Exception {
        // The first inner array holds the column names, and each later array is a row.
        JsonDataSet ds = new JsonDataSet("[['name','age'],['Rock',27],['Ann',31]]");
        assertTrue(ds.next());
        assertEquals("Rock", ds.getString("name"));
        assertEquals("27", ds.getString("age"));
        assertTrue(ds.next());
        assertEquals(31, ds.getInt("age"));
        assertFalse(ds.next());
        // get by position reads a row directly, so it works after the cursor has passed the end.
        assertEquals("27", ds.get(0, "age"));
        assertEquals(1, ds.indexOf("age", "31"));
    }

    @Test
    public void datesReadTheDbFormAndEmptyCellsFormatAsEmpty() throws Exception {
        JsonDataSet js = new JsonDataSet("[['d'],['2024-01-02 10:11:12'],['']]");
        SqlSet sq = SqlSet.q(db, "SELECT ? AS d UNION ALL SELECT ?", "2024-01-02 10:11:12", "");
        assertEquals("2024-01-02", js.getDateStr(0, "d"));
        assertEquals("2024-01-02", js.getDateStr(js.row(0), "d"));
        assertEquals("2024-01-02", sq.getDateStr(0, "d"));
        // An empty cell formats as "" in both sets, whether read by index, by row or at the
        // cursor.
        assertEquals("", js.getDateStr(1, "d"));
        assertEquals("", js.getDateStr(js.row(1), "d"));
        assertEquals("", sq.getDateStr(1, "d"));
        js.next();
        js.next();
        assertEquals("", js.getDateStr("d"));
    }

    @Test
    public void sqlRowsWithParams() {
        // k<>'c' leaves rows a and b, ordered by k. "O'Brien" passes through the quote doubling of
        // fillSqlParams.
        SqlSet ds = SqlSet.q(db, "SELECT k, v FROM bg_cfg WHERE k<>? ORDER BY k", "c");
        assertEquals(2, ds.getCount());
        ds.next();
        assertEquals("x", ds.get("v"));
        ds.next();
        assertEquals("O'Brien", ds.get("v"));
        assertEquals("b", SqlSet.getRow(db, "SELECT k FROM bg_cfg WHERE v=? AND id>?", "O'Brien", 0).get("k"));
        // getRow returns null when the query finds no row.
        assertNull(SqlSet.getRow(db, "SELECT k FROM bg_cfg WHERE k=?", "zz"));
    }

    @Test
    public void fillSqlParamsQuotes() {
        // There are four values for five "?". The fifth "?" is inside quotes and is left as it is.
        assertEquals("a=5 AND b=2.5 AND c='O''Brien' AND d=NULL AND e='?'",
                Util.fillSqlParams("a=? AND b=? AND c=? AND d=? AND e='?'", 5, 2.5, "O'Brien", null));
    }

    @Test
    public void missingColumnIsNamed() throws Exception {
        JsonDataSet js = new JsonDataSet("[['k'],['a']]");
        js.next();
        SqlSet sq = SqlSet.getRow(db, "SELECT k FROM bg_cfg WHERE k=?", "a");
        for (Runnable r : new Runnable[]{() -> js.getString("x"), () -> sq.get("x")}) {
            try {
                r.run();
                fail();
            } catch (RuntimeException e) {
                assertEquals("No such column `x`.", e.getMessage());
            }
        }
    }

    @Test
    public void removeAndReverseRestartCursor() throws Exception {
        // Trace for rows a, b, c: two next() calls put the cursor on b, and remove(2) drops c.
        // next() then restarts at a. After that the cursor moves to b, reverse() orders the rows
        // b, a, and next() again starts at the top.
        for (MemoryDataSet<?> ds : new MemoryDataSet<?>[]{new JsonDataSet("[['k'],['a'],['b'],['c']]"),
                SqlSet.q(db, "SELECT k FROM bg_cfg WHERE id>? ORDER BY k", 0)}) {
            ds.next();
            ds.next();
            ds.remove(2);
            assertTrue(ds.next());
            assertEquals("a", ds.get("k"));
            ds.next();
            ds.reverse();
            assertTrue(ds.next());
            assertEquals("b", ds.get("k"));
        }
    }

    @Test
    public void tagsBlockReverse() throws Exception {
        JsonDataSet ds = new JsonDataSet("[['k'],['a'],['b']]");
        // While a tag is set, reverse() throws. Saving null clears the tag, and then reverse()
        // works.
        ds.saveTag(1, "t", "v");
        assertEquals("v", ds.getTag(1, "t", "d"));
        try {
            ds.reverse();
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        ds.saveTag(1, "t", null);
        assertEquals("d", ds.getTag(1, "t", "d"));
        ds.reverse().next();
        assertEquals("b", ds.get("k"));
    }

    @Test
    public void tagsFollowTheirRows() throws Exception {
        JsonDataSet ds = new JsonDataSet("[['k'],['a'],['b'],['c']]");
        // Tags move with their rows. The tag on "c" moves to index 1 after remove(0), and back to
        // 2 after a row is inserted at 0, so index 1 then has no tag.
        ds.saveTag(2, "t", "c");
        ds.remove(0);
        assertEquals("c", ds.getTag(1, "t", null));
        ds.insert(0, new JSONArray("['z']"));
        assertNull(ds.getTag(1, "t", null));
        assertEquals("c", ds.getTag(2, "t", null));
    }

    @Test
    public void toRowMap() throws Exception {
        JsonDataSet js = new JsonDataSet("[['k','v'],['a','1'],['b','2']]");
        js.next();
        js.next();
        // The map is built from the cursor's current row, here b. A set with no current row gives
        // an empty map.
        Map<String, String> m = js.toRowMap();
        assertEquals(2, m.size());
        assertEquals("2", m.get("v"));
        assertEquals("O'Brien", SqlSet.getRow(db, "SELECT v FROM bg_cfg WHERE k=?", "b").toRowMap().get("v"));
        assertTrue(new JsonDataSet().toRowMap().isEmpty());
        assertTrue(SqlSet.q(db, "SELECT k FROM bg_cfg WHERE k=?", "zz").toRowMap().isEmpty());
    }
}
