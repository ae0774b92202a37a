/*
 * Runs the base steps after each conversion: item tax rates first, then bill filling, then
 * matching.
 */
package kd.imc.sim.formplugin.billcenter.convert;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * 异构单据转换成原始单据
 */
public class IsomerismBill2OriginalBillConvertPlugin extends AbstractIsomerismBill2OriginalBillConvertPlugin {

    /**
     * fillInBill must precede matchBill, which reads the org groups and tax numbers it collects.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        this.fillinItem(e);
        Map<Long, List<DynamicObject>> orgBillMaps = new HashMap<>(16);
        Set<String> taxNoSet = new HashSet<>(16);
        this.fillInBill(e, orgBillMaps, taxNoSet);
        this.matchBill(orgBillMaps, taxNoSet);
    }
}
