/*
 * Sends a split request to the first service in a fixed list whose support accepts it. The same
 * service instances serve every call.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.Arrays;
import java.util.List;

import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.AbstractBillSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.DeductionSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.NoSplitServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByInvoiceQuantityServiceImpl;
import kd.imc.sim.formplugin.bill.splitMerge.split.impl.SplitByRuleServiceImpl;

/**
 * 单据拆分入口：取第一个支持请求拆分规则的服务，按规则拆分兜底
 */
public class BillSplitHelper {

    /**
     * Order matters here. SplitByRuleServiceImpl accepts any request, so it must stay last, and
     * because it always matches, findFirst below always finds a service.
     */
    private static final List<AbstractBillSplitServiceImpl> SERVICES = Arrays.asList(new NoSplitServiceImpl(),
            new DeductionSplitServiceImpl(), new SplitByInvoiceQuantityServiceImpl(), new SplitByRuleServiceImpl());

    public static SplitResponseDTO splitBill(SplitRequestDTO splitRequest) {
        return SERVICES.stream().filter(service -> service.support(splitRequest)).findFirst().get().split(splitRequest);
    }
}
