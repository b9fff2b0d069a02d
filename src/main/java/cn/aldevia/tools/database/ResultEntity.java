package cn.aldevia.tools.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A DatabaseTools query's answer: the table's row count, the offset asked for and the rows read.
 */
public class ResultEntity {
    public int count;
    public int offset;
    public List<Map<String, Object>> list = new ArrayList<>();
}
