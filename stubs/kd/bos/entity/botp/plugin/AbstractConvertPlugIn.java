/* Stand-in for the platform's bill-conversion plug-in base: the events a push raises in order
 * (afterBuildQueryParemeter, afterFieldMapping, afterConvert), the target type and the push options. */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public abstract class AbstractConvertPlugIn {

    private MainEntityType tgtMainType;
    private OperateOption option;

    public void setContext(MainEntityType tgtMainType, OperateOption option) {
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public MainEntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
