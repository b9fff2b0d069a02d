package cn.aldevia.tools.database;

import java.util.List;
import java.util.Map;

/**
 * One query on a DatabaseTools table. query maps each field to its conditions,
 * {operator: value} with $lt $lte $gt $gte $like $in; it stays a raw Map because the page's JSON
 * arrives as Map&lt;String, String&gt; and DatabaseTools reads its values as maps.
 */
public class QueryEntity {
    public String table;
    public int offset;
    public int limit;
    public List<String> filter;
    public Map<String, String> order;
    public Map query;
    public List<String> group;
}
