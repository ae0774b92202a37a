/*
 * Checks that getCollectService throws MsgException for a DTO with nothing set and again for null;
 * the expected attribute passes only if the null call inside the catch throws too.
 */
package kd.imc.sim.declarationbill.service;

import static org.junit.Assert.fail;

import org.junit.Test;

import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

public class BgdServiceFactoryTest {

    @Test(expected = MsgException.class)
    public void collectServiceBySource() {
        try {
            BgdServiceFactory.getCollectService(new BgdCollectDTO());
            fail();
        } catch (MsgException e) {
            BgdServiceFactory.getCollectService(null);
        }
    }
}
