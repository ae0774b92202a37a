/*
 * Checks that the front system config form sets which connection fields are required from
 * abutment_method, both when the value changes and when a saved config is opened, and that its
 * list view loads SimFrontSystemCfgListPlugin. Each test reads the view's must-input flags through
 * required(), which joins five field names with their flags in a fixed order, so one string
 * compare checks them all.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.Driver;
import kd.bos.standin.ListView;

public class SimFrontSystemCfgTest {

    private Driver driver;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
    }

    private String required() {
        Map<String, Boolean> flags = driver.view().getMustInput();
        StringBuilder text = new StringBuilder();
        // Flags are looked up by name, so a field the view never flagged prints as "null".
        for (String field : new String[]{"system_url", "driver_name", "db_address", "db_username", "db_password"}) {
            text.append(field).append('=').append(flags.get(field)).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void abutmentMethodSetsRequiredFields() {
        driver.open("sim_front_system_cfg").set("abutment_method", "1");
        // Method "1" requires the four database fields and not the URL; method "3" below is the
        // reverse.
        assertEquals("system_url=false driver_name=true db_address=true db_username=true db_password=true", required());
        driver.set("abutment_method", "3");
        assertEquals("system_url=true driver_name=false db_address=false db_username=false db_password=false", required());
        driver.set("abutment_method", "9");
        // An unlisted method such as "9" clears every flag.
        assertEquals("system_url=false driver_name=false db_address=false db_username=false db_password=false", required());
    }

    @Test
    public void nullMethodKeepsFlags() {
        // Setting null after "4" keeps the flags "4" set, which match those of "1".
        driver.open("sim_front_system_cfg").set("abutment_method", "4").set("abutment_method", null);
        assertEquals("system_url=false driver_name=true db_address=true db_username=true db_password=true", required());
    }

    @Test
    public void savedMethodSetsFlagsOnOpen() {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("sim_front_system_cfg");
        cfg.set("number", "OPERA01");
        cfg.set("abutment_method", "3");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // Opening by pk must apply the saved "3" with no field change.
        driver.openPk("sim_front_system_cfg", cfg.getPkValue());
        assertEquals("system_url=true driver_name=false db_address=false db_username=false db_password=false", required());
    }

    @Test
    public void listOpensWithItsPlugin() {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("sim_front_system_cfg");
        cfg.set("number", "HERO01");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        driver.openList("sim_front_system_cfg");
        ListView list = (ListView) driver.view();
        assertTrue(list.getPlugins().get(0) instanceof SimFrontSystemCfgListPlugin);
        assertEquals(cfg.getPkValue(), list.rows().get(0).getPkValue());
    }
}
