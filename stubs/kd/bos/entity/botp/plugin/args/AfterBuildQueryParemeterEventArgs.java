/* Stand-in for the platform's event after a conversion builds its source query: more source fields. */
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fullPropName) {
        if (!srcFields.contains(fullPropName)) {
            srcFields.add(fullPropName);
        }
    }
}
