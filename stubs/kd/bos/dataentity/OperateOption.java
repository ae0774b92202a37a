/* Stand-in for the platform's operation options: named variables. */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, Object> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    public String getVariableValue(String name) {
        return (String) variables.get(name);
    }

    public String getVariableValue(String name, String defaultValue) {
        return (String) variables.getOrDefault(name, defaultValue);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
