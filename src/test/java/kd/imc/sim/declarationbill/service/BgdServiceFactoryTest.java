package kd.imc.sim.declarationbill.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.declarationbill.service.impl.XuNoiBgdCollectServiceImpl;

public class BgdServiceFactoryTest {

    @Test(expected = MsgException.class)
    public void collectServiceBySource() {
        BgdCollectDTO dto = new BgdCollectDTO();
        dto.setBgdSource("xunuo");
        assertTrue(BgdServiceFactory.getCollectService(dto) instanceof XuNoiBgdCollectServiceImpl);
        dto.setBgdSource("other");
        assertNull(BgdServiceFactory.getCollectService(dto));
        BgdServiceFactory.getCollectService(null);
    }
}
