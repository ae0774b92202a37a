/* Stand-in for the platform's import logger: the messages logged per row. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> rows = new LinkedHashMap<>();

    public ImportLogger log(Integer rowIndex, String message) {
        rows.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return rows;
    }
}
