/*
 * Exercises the source-org mapping form: the left entry lists front systems, the center entry
 * holds the source-org rows of the system clicked, and save_btn and deleteentry persist those rows
 * as relation records. setUp saves HERO01 then OPERA01 and clicks left row 1, which the first test
 * expects to be OPERA01. Tests check the center rows, which rows are enabled, the stored relations
 * and the config's own source-org entry, plus the notices for refused saves.
 */
package kd.imc.sim.formplugin.billcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Driver;

public class SimSafeguardOrgMappingTest {

    private Driver driver;

    @Before
    public void setUp() {
        Driver.resetStore();
        driver = Driver.login(1L, 100L);
        BillCenterData.save("bdm_org", "id", 100L, "number", "ORG1");
        BillCenterData.save("sim_front_system_cfg", "number", "HERO01");
        BillCenterData.save("sim_front_system_cfg", "number", "OPERA01");
        driver.open("sim_safeguard_org_mapping").clickEntryRow("left_entry_entity", 1);
    }

    private Driver addRow(String code, String name, Object targetOrg) {
        // Adds one center row and fills its code, name and target org; returns the Driver so calls
        // can chain.
        return driver.newEntryRow("center_entry_entity").set("org_code", code).set("org_name", name)
                .set("target_org_object", targetOrg);
    }

    private DynamicObjectCollection center() {
        return driver.view().getModel().getEntryEntity("center_entry_entity");
    }

    @Test
    public void mapsSourceOrgsShowsAndDeletesThem() {
        addRow("S1", "Front A", 100L);
        addRow("S2", "Front B", 100L);
        driver.operate("save_btn");
        assertEquals(2, BusinessDataServiceHelper.load("sim_source_targe_org_rel", "id", null).length);

        // Clicking another system and back reloads the center rows from the store.
        driver.clickEntryRow("left_entry_entity", 0).clickEntryRow("left_entry_entity", 1);
        assertEquals(2, center().size());
        assertEquals("OPERA01", center().get(1).getString("system_code"));
        assertEquals(100L, center().get(1).getDynamicObject("target_org_object").getPkValue());
        // A saved row's target org is disabled; the key is the field name, '#', then the row
        // index.
        assertEquals(Boolean.FALSE, driver.view().getEnable().get("target_org_object#1"));

        // The delete is stored at once: the relation count and OPERA01's system_source_org entry
        // both drop to 1.
        driver.clickEntryRow("center_entry_entity", 0).operate("deleteentry");
        assertEquals(1, center().size());
        assertEquals("S2", center().get(0).getString("org_code"));
        assertEquals(1, BusinessDataServiceHelper.load("sim_source_targe_org_rel", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.loadSingle("sim_front_system_cfg", "id",
                new QFilter("number", "=", "OPERA01").toArray()).getDynamicObjectCollection("system_source_org").size());
    }

    @Test
    public void refusesMissingTargetOrgAndDuplicates() {
        addRow("S1", "Front A", null);
        driver.operate("save_btn");
        addRow("S1", "Front A", 100L);
        // The third argument is the row index, so row 0 gets its target before the second save,
        // leaving only the repeated code S1 to refuse.
        driver.set("target_org_object", 100L, 0).operate("save_btn");
        assertEquals(2, driver.view().getNotifications().size());
        // The first notice holds "1" and the second names the repeated code S1; neither save
        // stores a relation.
        assertTrue(driver.view().getNotifications().get(0).contains("1"));
        assertTrue(driver.view().getNotifications().get(1).contains("S1"));
        assertEquals(0, BusinessDataServiceHelper.load("sim_source_targe_org_rel", "id", null).length);
    }
}
