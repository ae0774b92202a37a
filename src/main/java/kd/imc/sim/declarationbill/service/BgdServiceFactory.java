/*
 * Picks the customs declaration collection service for a DTO's source from a static registry. The
 * registry is filled once at class load with a single "xunuo" entry. Lookups return the same
 * shared instance to every caller.
 */
package kd.imc.sim.declarationbill.service;

import java.util.LinkedHashMap;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.impl.XuNoiBgdCollectServiceImpl;

public class BgdServiceFactory {

    private static final Log LOG = LogFactory.getLog(BgdServiceFactory.class);

    private static LinkedHashMap<String, BgdCollectService> bgdServiceMap;

    static {
        bgdServiceMap = new LinkedHashMap<String, BgdCollectService>();
        // Each source key maps to one instance created here, so implementations are shared across
        // calls and threads.
        bgdServiceMap.put("xunuo", new XuNoiBgdCollectServiceImpl());
    }

    public static BgdCollectService getCollectService(BgdCollectDTO bgdCollectDTO) {
        try {
            // An unknown source, a null DTO or a failing getter all end in the catch below.
            return Objects.requireNonNull(bgdServiceMap.get(bgdCollectDTO.getBgdSource()));
        } catch (Exception e) {
            // Any lookup failure is logged and turned into a user-facing MsgException.
            LOG.info("未找到对应的开票实现类");
            throw new MsgException(ResManager.loadKDString("暂不支持该报关单采集方式", 
                    "BgdServiceFactory_0", "imc-sim-service",new Object[0]));
        }
    }

}
