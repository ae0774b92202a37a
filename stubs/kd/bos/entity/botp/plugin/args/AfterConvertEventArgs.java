/* Stand-in for the platform's event after a conversion: the target objects and the source-row properties
 * ("id", "entry.field") that read the rows in each target's "ConvertSource". */
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {

    private ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public void setTargetExtDataEntitySet(ExtendedDataEntitySet targetExtDataEntitySet) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
