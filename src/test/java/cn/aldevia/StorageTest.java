/*
 * Tests drive the page's storage calls with JSON argument strings, each naming a callback, then
 * read the reply sent to that callback to check its status, data and message. A key-value store is
 * checked with put, get and delete across two tables. A row store is checked with insert, query,
 * update and remove, using operators, paging, ordering, field filters and grouping. Error cases
 * expect status 400, and numbers in replies compare as doubles, so status 200 is asserted as
 * 200.0.
 */
package cn.aldevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class StorageTest extends AppTestCase {

    /**
     * Returns only the reply's data field: one value when a key is given, a list when the whole
     * table is read.
     */
    private Object get(String arg) {
        page.getXData(arg, "onGet");
        return reply("onGet").get("data");
    }

    private void insert(String name, double kcal, String kind) {
        // kcal is written with Java's double formatting, so 52 goes out as 52.0, which is still a
        // valid JSON number.
        page.insertXData("{\"table\":\"food\",\"data\":{\"name\":\"" + name + "\",\"kcal\":" + kcal
                + ",\"kind\":\"" + kind + "\"}}", "onInsert");
        // Every insert must succeed, so later queries can count on all rows being present.
        assertEquals(200.0, reply("onInsert").get("status"));
    }

    private Map<String, Object> query(String arg) {
        page.queryXData(arg, "onQuery");
        return reply("onQuery");
    }

    private static List<Object> column(Map<String, Object> reply, String name) {
        // Values keep the reply's row order, so ordering set in the query carries through to the
        // list. A row without the field gives null.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) ((Map<String, Object>) reply.get("data")).get("list");
        Object[] values = new Object[rows.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = rows.get(i).get(name);
        }
        return Arrays.asList(values);
    }

    @Test
    public void keyValueStorageSavesReadsAndDeletes() {
        page.putXData("{\"table\":\"user\",\"key\":\"name\",\"data\":\"Li\"}", "onPut");
        assertEquals(200.0, reply("onPut").get("status"));
        page.putXData("{\"table\":\"user\",\"key\":\"name\",\"data\":\"Wang\"}", "onPut");
        page.putXData("{\"table\":\"user\",\"key\":\"age\",\"data\":\"30\"}", "onPut");
        page.putXData("{\"table\":\"other\",\"key\":\"name\",\"data\":\"Zhao\"}", "onPut");

        // A second save under a key replaces the first.
        assertEquals("Wang", get("{\"table\":\"user\",\"key\":\"name\"}"));
        // An empty key reads every value in the user table, here Wang then 30. The other table's
        // Zhao is left out.
        assertEquals(Arrays.asList("Wang", "30"), get("{\"table\":\"user\",\"key\":\"\"}"));

        page.deleteXData("{\"table\":\"user\",\"key\":\"name\"}", "onDelete");
        assertEquals(200.0, reply("onDelete").get("status"));
        // A deleted key reads back as an empty string, not null.
        assertEquals("", get("{\"table\":\"user\",\"key\":\"name\"}"));

        page.deleteXData("{\"table\":\"user\"}", "onDelete");
        assertEquals(Collections.emptyList(), get("{\"table\":\"user\"}"));
        assertEquals("Zhao", get("{\"table\":\"other\",\"key\":\"name\"}"));
    }

    @Test
    public void tableStoreInsertsQueriesUpdatesAndRemoves() {
        insert("apple", 52, "fruit");
        insert("rice", 130, "grain");
        insert("pear", 57, "fruit");
        insert("bread", 265, "grain");

        // kcal > 55 matches rice 130, pear 57 and bread 265. Descending order gives bread, rice,
        // pear, and offset 1 with limit 2 leaves rice and pear.
        Map<String, Object> page2 = query("{\"table\":\"food\",\"offset\":1,\"limit\":2,"
                + "\"query\":{\"kcal\":{\"$gt\":55}},\"order\":{\"kcal\":\"desc\"}}");
        assertEquals(200.0, page2.get("status"));
        assertEquals(Arrays.asList("rice", "pear"), column(page2, "name"));
        // The count is 4, the table's total rows, not the three matches.
        assertEquals(4.0, ((Map<String, Object>) page2.get("data")).get("count"));
        assertEquals(1.0, ((Map<String, Object>) page2.get("data")).get("offset"));
        // An offset with no limit answers every row past the offset.
        assertEquals(Arrays.asList("rice", "bread"), column(query("{\"table\":\"food\",\"offset\":2,\"limit\":0,"
                + "\"order\":{\"kcal\":\"asc\"},\"filter\":[\"name\"]}"), "name"));

        // pe% matches only pear, so pear becomes 60. Rice and bread are then removed, leaving
        // apple 52 and pear 60.
        page.updateXData("{\"table\":\"food\",\"data\":{\"kcal\":60},\"query\":{\"name\":{\"$like\":\"pe%\"}}}", "onUpdate");
        assertEquals(200.0, reply("onUpdate").get("status"));
        page.removeXData("{\"table\":\"food\",\"query\":{\"name\":{\"$in\":[\"rice\",\"bread\"]}}}", "onRemove");
        assertEquals(200.0, reply("onRemove").get("status"));

        assertEquals(Arrays.asList(52.0, 60.0),
                column(query("{\"table\":\"food\",\"offset\":0,\"limit\":0,\"order\":{\"kcal\":\"asc\"}}"), "kcal"));
    }

    @Test
    public void queryOperatorsFiltersAndGroups() {
        insert("apple", 52, "fruit");
        insert("rice", 130, "grain");
        insert("pear", 57, "fruit");

        // Several operators on one field all apply.
        assertEquals(Arrays.asList("apple", "pear"), column(query("{\"table\":\"food\",\"offset\":0,\"limit\":0,"
                + "\"query\":{\"kcal\":{\"$gte\":52,\"$lte\":57}},\"order\":{\"kcal\":\"asc\"}}"), "name"));
        // $lt is strict, so pear at exactly 57 is left out.
        assertEquals(Arrays.asList("apple"), column(query("{\"table\":\"food\",\"offset\":0,\"limit\":0,"
                + "\"query\":{\"kcal\":{\"$lt\":57}}}"), "name"));

        // The aliased count(*) comes back as column n: fruit has 2 rows and grain has 1.
        Map<String, Object> grouped = query("{\"table\":\"food\",\"offset\":0,\"limit\":0,"
                + "\"filter\":[\"kind\",\"count(*) as n\"],\"group\":[\"kind\"],\"order\":{\"kind\":\"asc\"}}");
        assertEquals(Arrays.asList("fruit", "grain"), column(grouped, "kind"));
        assertEquals(Arrays.asList(2.0, 1.0), column(grouped, "n"));

        // Both bounds on a field apply to updates and removals too, and a double keeps its precision.
        page.updateXData("{\"table\":\"food\",\"data\":{\"kcal\":57.123456789},"
                + "\"query\":{\"kcal\":{\"$gt\":55,\"$lt\":100}}}", "onUpdate");
        // Only pear (57) falls between 55 and 100, so it takes the new value. Rice (130) is the
        // only row the removal's 100 to 200 range catches.
        assertEquals(200.0, reply("onUpdate").get("status"));
        page.removeXData("{\"table\":\"food\",\"query\":{\"kcal\":{\"$gte\":100,\"$lte\":200}}}", "onRemove");
        assertEquals(200.0, reply("onRemove").get("status"));
        assertEquals(Arrays.asList(52.0, 57.123456789),
                column(query("{\"table\":\"food\",\"offset\":0,\"limit\":0,\"order\":{\"kcal\":\"asc\"}}"), "kcal"));
    }

    @Test
    public void tableStoreErrorsReachThePageAsErrorReplies() {
        // An unknown table gives status 400 with a message containing "no such table".
        Map<String, Object> missing = query("{\"table\":\"nothing\",\"offset\":0,\"limit\":10}");
        assertEquals(400.0, missing.get("status"));
        assertTrue(String.valueOf(missing.get("msg")).contains("no such table"));

        insert("apple", 52, "fruit");
        // The table's columns come from its first row.
        page.insertXData("{\"table\":\"food\",\"data\":{\"colour\":\"red\"}}", "onInsert");
        // colour is not among food's columns, so this insert fails.
        assertEquals(400.0, reply("onInsert").get("status"));
        // Update and remove on a missing table also report 400 rather than succeeding on nothing.
        page.updateXData("{\"table\":\"nothing\",\"data\":{\"kcal\":1},\"query\":{}}", "onUpdate");
        assertEquals(400.0, reply("onUpdate").get("status"));
        page.removeXData("{\"table\":\"nothing\",\"query\":{}}", "onRemove");
        assertEquals(400.0, reply("onRemove").get("status"));
    }
}
