package kd.imc.sim.declarationbill.service;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

public class BgdServiceFactoryTest {

    @Test(expected = MsgException.class)
    public void collectServiceBySource() {
        assertNull(BgdServiceFactory.getCollectService(new BgdCollectDTO()));
        BgdServiceFactory.getCollectService(null);
    }
}
