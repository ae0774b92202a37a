/*
 * Maintains the mapping from each front system's business (source) organizations to target
 * organizations on one form. A left grid is filled with all front systems when the form is
 * created. Clicking a left row rebuilds the center grid from that system's stored source-org
 * entries, looking up each entry's mapping record in sim_source_targe_org_rel by system code, org
 * code and org name. Deleting a center row removes its mapping record and its source-org entry,
 * then rebuilds the grid; the save button validates the rows, stores new source orgs and mappings,
 * and rebuilds the grid again, so the selected left row is the state every action depends on.
 */
package kd.imc.sim.formplugin.billcenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.sim.billcenter.BillCenterOrgMappingService;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 单据中心-业务组织与组织映射关系维护
 *
 */
public class SimSafeguardOrgMappingPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Used only to record how many front systems were loaded into the left grid.
     */
    private static final Log logger = LogFactory.getLog(SimSafeguardOrgMappingPlugin.class);

    /**
     * 注册事件监听
     *
     * @param e：事件参数对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Both grids report row clicks to this plugin, but entryRowClick acts only on the left
        // grid; clicks on the center grid change nothing.
        EntryGrid leftEntryGrid = this.getView().getControl("left_entry_entity");
        leftEntryGrid.addRowClickListener(this);
        EntryGrid centerEntryGrid = this.getView().getControl("center_entry_entity");
        centerEntryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills the left grid once for a newly created form; no other path in this plugin adds
        // rows to it.
        initFrontSystemDataMethod();
    }

    private void initFrontSystemDataMethod() {
        BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
        DynamicObjectCollection frontSystems = orgMappingService.loadAllFrontSystemList();
        if (frontSystems != null) {
            logger.info("initFrontSystemDataMethod, dynamicObjectCollection大小:{}", frontSystems == null ? 0 : frontSystems.size());
            // Rows are created and filled between beginInit and endInit, then the grid is
            // refreshed with updateView so the client shows them; if the service returns null, the
            // grid stays empty.
            this.getModel().beginInit();
            for (DynamicObject frontSystemObject : frontSystems) {
                int row = this.getModel().createNewEntryRow("left_entry_entity");
                this.getModel().setValue("front_system", frontSystemObject, row);
            }
            this.getModel().endInit();
            this.getView().updateView("left_entry_entity");
        }
    }

    /**
     * 单据行点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only a left-grid click triggers a reload, and the clicked row index selects which front
        // system's source orgs are shown.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("left_entry_entity".equals(key)) {
            dealLoadFrontSystemOrgSourceData(evt.getRow());
        }
    }

    private void dealLoadFrontSystemOrgSourceData(int currentRow) {
        // Returns quietly when the row or its front system is missing, leaving the center grid as
        // it is.
        DynamicObject leftEntryObject = this.getModel().getEntryRowEntity("left_entry_entity", currentRow);
        if (leftEntryObject == null) {
            return;
        }
        DynamicObject frontSystem = leftEntryObject.getDynamicObject("front_system");
        if (frontSystem == null) {
            return;
        }
        // The center grid is cleared before refilling, so it only ever shows the source orgs of
        // one front system.
        this.getModel().deleteEntryData("center_entry_entity");

        BillCenterOrgMappingService billCenterOrgMappingService = new BillCenterOrgMappingService();
        // The grid row's reference is reloaded through the service by id, and the
        // system_source_org collection is read from the reloaded object rather than from the grid.
        frontSystem = billCenterOrgMappingService.loadSingle(frontSystem.getLong("id"));

        DynamicObjectCollection systemSourceOrgCollection = frontSystem.getDynamicObjectCollection("system_source_org");
        this.getModel().beginInit();
        StringBuilder errorMessages = new StringBuilder();
        for (DynamicObject systemSourceOrg : systemSourceOrgCollection) {
            int row = this.getModel().createNewEntryRow("center_entry_entity");
            String systemCode = systemSourceOrg.getString("system_code");
            String orgCode = systemSourceOrg.getString("source_org_code");
            String orgName = systemSourceOrg.getString("source_org_name");

            // The mapping is matched on the triple stored in the source-org entry, e.g. system
            // code S1, org code A01, org name Sales; the save path writes mapping records with the
            // same three values, so a saved row is found here on the next load.
            QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode).and("name", "=", orgName);
            BillCenterOrgMappingService orgMappingService = new BillCenterOrgMappingService();
            DynamicObject targetOrg = null;
            Long relId = null;
            DynamicObject orgMappingDataObject = orgMappingService.loadSingleTargetOrgMapping(qFilter);
            // A missing mapping does not stop the load: the row is still shown with an empty
            // target org and no rel_id, and one message line per such org is collected for a
            // single notification after the loop.
            if (orgMappingDataObject == null) {
                String msg = String.format(ResManager.loadKDString("当前业务组织：%1$s，对应的发票云组织关系数据不存在，请维护！", "SimSafeguardOrgMappingPlugin_0", "imc-sim-formplugin"), orgName);
                errorMessages.append(msg).append("\r\n");
            } else {
                targetOrg = orgMappingDataObject.getDynamicObject("target_org_id");
                relId = orgMappingDataObject.getLong("id");
            }
            this.getModel().setValue("org_name", orgName, row);
            this.getModel().setValue("org_code", orgCode, row);
            this.getModel().setValue("system_code", systemCode, row);
            // system_entry_id and rel_id are the keys the delete path uses to find the source-org
            // entry and the mapping record behind this row.
            this.getModel().setValue("system_entry_id", systemSourceOrg.getLong("id"), row);
            this.getModel().setValue("target_org_object", targetOrg, row);
            this.getModel().setValue("rel_id", relId, row);
            // The identity columns are always locked; the target org is locked only when a mapping
            // exists, so the user can pick a target only for unmapped rows.
            this.getView().setEnable(false, row, new String[]{"org_name", "org_code", "system_code"});
            if (targetOrg != null) {
                this.getView().setEnable(false, row, new String[]{"target_org_object"});
            }

        }
        this.getModel().endInit();
        this.getView().updateView("center_entry_entity");
        // Shown only when at least one org lacked a mapping, and only after the grid has been
        // refreshed.
        if (StringUtils.isNotEmpty(errorMessages.toString()))
            this.getView().showErrorNotification(errorMessages.toString());
    }


    /**
     * 操作执行前处理：删除分录行并刷新数据
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = ((FormOperate) args.getSource()).getOperateKey();
        // Only the deleteentry operation is intercepted; any other operation continues unchanged.
        if (StringUtils.equals("deleteentry", opKey)) {
            deleteEntryObjectMethod();

            // After the delete, the center grid is rebuilt from the stored data of the selected
            // front system so it matches the database; the operation is canceled so the framework
            // deletes no further row from the rebuilt grid.
            int leftEntryRow = this.getModel().getEntryCurrentRowIndex("left_entry_entity");
            dealLoadFrontSystemOrgSourceData(leftEntryRow);
            args.setCancel(true);
        }
    }

    private void deleteEntryObjectMethod() {
        // Acts on the center grid's current row; if there is none, stored data is left untouched,
        // but the caller still reloads the grid.
        int centerCurrentRow = this.getModel().getEntryCurrentRowIndex("center_entry_entity");
        DynamicObject centerEntryObject = this.getModel().getEntryRowEntity("center_entry_entity", centerCurrentRow);
        if (centerEntryObject == null) {
            return;
        }
        // Both keys are read as strings before the grid row is removed; an empty rel_id means the
        // row had no mapping, so no mapping record is deleted.
        String relId = centerEntryObject.getString("rel_id");
        String systemEntryId = centerEntryObject.getString("system_entry_id");
        this.getModel().deleteEntryRow("center_entry_entity", centerCurrentRow);
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("sim_source_targe_org_rel");
        if (StringUtils.isNotEmpty(relId)) {
            DeleteServiceHelper.delete(type, new String[]{relId});
        }
        // 业务组织表-详细 集合删除数据
        int leftCurrentRow = this.getModel().getEntryCurrentRowIndex("left_entry_entity");
        DynamicObject leftEntryObject = this.getModel().getEntryRowEntity("left_entry_entity", leftCurrentRow);
        DynamicObject systemObject = leftEntryObject.getDynamicObject("front_system");
        // The front system is reloaded from sim_front_system_cfg so the entry is removed from the
        // stored collection, not from the grid's copy.
        systemObject = BusinessDataServiceHelper.loadSingle(systemObject.getPkValue(), "sim_front_system_cfg");
        DynamicObjectCollection systemSourceOrgCollection = systemObject.getDynamicObjectCollection("system_source_org");
        // 待删除的业务组织entry
        List<DynamicObject> deleteEntryObjectList = new ArrayList<>();
        // Matches entries by comparing the string form of the primary key with system_entry_id,
        // e.g. entry id 1001 matches "1001"; an empty system_entry_id matches nothing.
        for (int i = 0; i < systemSourceOrgCollection.size(); i++) {
            DynamicObject systemSourceOrg = systemSourceOrgCollection.get(i);
            Long entryId = (Long) systemSourceOrg.getPkValue();
            if (StringUtils.isNotEmpty(systemEntryId) && StringUtils.equals(systemEntryId, String.valueOf(entryId))) {
                deleteEntryObjectList.add(systemSourceOrg);
            }
        }
        // The front system is saved only when a matching entry was found and removed.
        if (ObjectUtils.isNotEmpty(deleteEntryObjectList)) {
            systemSourceOrgCollection.removeAll(deleteEntryObjectList);
            SaveServiceHelper.save(new DynamicObject[]{systemObject});
        }
    }

    /**
     * 操作成功后的后续处理
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The save work runs after the save_btn operation has been carried out, writing directly
        // through the service helpers.
        String opKey = afterDoOperationEventArgs.getOperateKey();
        if ("save_btn".equals(opKey)) {
            dealSaveFrontSystemOrgMethod();
        }
    }

    private void dealSaveFrontSystemOrgMethod() {
        // Everything is saved for the front system selected in the left grid; with no selected row
        // or no front system, the user is told to maintain the source system configuration first.
        int leftEntryRow = this.getModel().getEntryCurrentRowIndex("left_entry_entity");
        DynamicObject leftEntryObject = this.getModel().getEntryRowEntity("left_entry_entity", leftEntryRow);
        if (leftEntryObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请前往账单中心——》来源系统配置表，维护相关的系统配置数据！", "SimSafeguardOrgMappingPlugin_4", "imc-sim-formplugin"));
            return;
        }
        DynamicObject systemObject = leftEntryObject.getDynamicObject("front_system");
        if (systemObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请前往账单中心——》来源系统配置表，维护相关的系统配置数据！", "SimSafeguardOrgMappingPlugin_4", "imc-sim-formplugin"));
            return;
        }
        // Reloaded from storage so that new source-org entries are appended to the stored
        // collection.
        systemObject = BusinessDataServiceHelper.loadSingle(systemObject.getPkValue(), "sim_front_system_cfg");
        if (systemObject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前外围系统对象不存在！", "SimSafeguardOrgMappingPlugin_1", "imc-sim-formplugin"));
            return;
        }
        DynamicObjectCollection centerEntryCollection = this.getModel().getEntryEntity("center_entry_entity");
        // Empty fields are checked first, then duplicates; the first failure shows one error and
        // nothing is written.
        String errorMsg = dealCheckOrgDataIsNullMethod(centerEntryCollection);
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
        errorMsg = dealCheckSameOrgDataMethod(centerEntryCollection);
        if (StringUtils.isNotEmpty(errorMsg)) {
            this.getView().showErrorNotification(errorMsg);
            return;
        }
//      先处理来源系统
        dealSaveSourceSystemOrgMethod(centerEntryCollection, systemObject);
//      业务组织与发票关系表	处理
        dealSaveSourceSystemOrgRelMethod(centerEntryCollection, systemObject);
        // Rebuilding the center grid from saved data fills rel_id and system_entry_id for newly
        // added rows and locks target orgs that now have a mapping.
        dealLoadFrontSystemOrgSourceData(leftEntryRow);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "SimSafeguardOrgMappingPlugin_5", "imc-sim-formplugin"));
    }

    private String dealCheckOrgDataIsNullMethod(DynamicObjectCollection centerEntryCollection) {
        // Stops at the first row with an empty org code, org name or target org and reports it
        // one-based, e.g. index 2 is reported as row 3; returns null when every row is complete or
        // the grid is empty.
        for (int i = 0; i < centerEntryCollection.size(); i++) {
            DynamicObject centerEntryObject = centerEntryCollection.get(i);
            String orgCode = centerEntryObject.getString("org_code");
            String orgName = centerEntryObject.getString("org_name");
            DynamicObject targetOrgObject = centerEntryObject.getDynamicObject("target_org_object");
            if (StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(orgName) || targetOrgObject == null) {
                return String.format(ResManager.loadKDString("当前第:%1$s行，组织编码、组织名称、目标组织对象不能为空！", "SimSafeguardOrgMappingPlugin_2", "imc-sim-formplugin"), i + 1);
            }
        }
        return null;
    }

    private void dealSaveSourceSystemOrgRelMethod(DynamicObjectCollection centerEntryCollection, DynamicObject systemObject) {
        // 需要进行数据的保存
        String systemCode = systemObject.getString("number");
        for (int i = 0; i < centerEntryCollection.size(); i++) {
            DynamicObject centerEntryObject = centerEntryCollection.get(i);
            String orgCode = centerEntryObject.getString("org_code");
            String orgName = centerEntryObject.getString("org_name");
            DynamicObject targetOrgObject = centerEntryObject.getDynamicObject("target_org_object");
            if (targetOrgObject != null) {
                QFilter qFilter = new QFilter("system_code", "=", systemCode).and("number", "=", orgCode).and("name", "=", orgName);
                // Works as an upsert: a record with the same system code, org code and org name is
                // updated with the chosen target org, otherwise a new one is created; each row is
                // saved on its own.
                DynamicObject orgRelObject = BusinessDataServiceHelper.loadSingle("sim_source_targe_org_rel", "id, system_code, number, name, target_org_id, status, enable", new QFilter[]{qFilter});
                if (orgRelObject == null) {
                    orgRelObject = BusinessDataServiceHelper.newDynamicObject("sim_source_targe_org_rel");
                }
                orgRelObject.set("system_code", systemCode);
                orgRelObject.set("number", orgCode);
                orgRelObject.set("name", orgName);
                orgRelObject.set("target_org_id", targetOrgObject);
                // status and enable get the same fixed values on new and existing records alike.
                orgRelObject.set("status", "C");
                orgRelObject.set("enable", "1");
                SaveServiceHelper.save(new DynamicObject[]{orgRelObject});
            }
        }
    }

    private void dealSaveSourceSystemOrgMethod(DynamicObjectCollection centerEntryCollection, DynamicObject systemObject) {
        String systemCode = systemObject.getString("number");
        DynamicObjectCollection systemSourceOrgCollection = systemObject.getDynamicObjectCollection("system_source_org");
        for (int i = 0; i < centerEntryCollection.size(); i++) {
            DynamicObject centerEntryObject = centerEntryCollection.get(i);
            String orgCode = centerEntryObject.getString("org_code");
            String orgName = centerEntryObject.getString("org_name");

            // A source-org entry is appended only when its system code, org code and org name
            // triple is not already in the collection, and it is stamped with the current time and
            // user.
            if (!dealCheckSameOrgDataMethod(systemSourceOrgCollection, orgCode, orgName, systemCode)) {
                DynamicObject systemSourceObject = systemSourceOrgCollection.addNew();
                systemSourceObject.set("system_code", systemCode);
                systemSourceObject.set("source_org_code", orgCode);
                systemSourceObject.set("source_org_name", orgName);

                systemSourceObject.set("detail_create_date", new Date());
                systemSourceObject.set("detail_creater", RequestContext.get().getCurrUserId());
            }
        }
        // Saved once after the loop, even when no entry was added.
        SaveServiceHelper.save(new DynamicObject[]{systemObject});

    }

    /**
     * Returns true on the first entry whose three values all equal the given ones; the comparison
     * is exact and case-sensitive.
     */
    private boolean dealCheckSameOrgDataMethod(DynamicObjectCollection systemSourceOrgCollection, String orgCode, String orgName, String systemCode) {
        for (DynamicObject systemSourceOrgObject : systemSourceOrgCollection) {
            String system_code = systemSourceOrgObject.getString("system_code");
            String source_org_code = systemSourceOrgObject.getString("source_org_code");
            String source_org_name = systemSourceOrgObject.getString("source_org_name");
            if (system_code.equals(systemCode) && source_org_code.equals(orgCode) && source_org_name.equals(orgName)) {
                return true;
            }
        }
        return false;
    }

    private String dealCheckSameOrgDataMethod(DynamicObjectCollection centerEntryCollection) {
        // Counts center rows per (org code, org name) pair, keyed by a two-element list because
        // lists from Arrays.asList compare by content; rows with an empty code or name are not
        // counted.
        Map<List<String>, Integer> orgMap = new HashMap<>();
        for (int i = 0; i < centerEntryCollection.size(); i++) {
            DynamicObject centerEntryObject = centerEntryCollection.get(i);
            String orgCode = centerEntryObject.getString("org_code");
            String orgName = centerEntryObject.getString("org_name");
            if (StringUtils.isNotEmpty(orgCode) && StringUtils.isNotEmpty(orgName)) {
                List<String> key = Arrays.asList(orgCode, orgName);
                if (orgMap.containsKey(key)) {
                    Integer num = orgMap.get(key);
                    num++;
                    orgMap.put(key, num);
                } else {
                    orgMap.put(key, 1);
                }
            }
        }
        String errorMsg = null;
        // Reports only the first duplicated pair found, and HashMap iteration order decides which
        // when several exist; e.g. two rows A01/Sales count 2 and fail, while A01/Sales and
        // A01/Retail pass.
        for (Map.Entry<List<String>, Integer> entryObject : orgMap.entrySet()) {
            List<String> key = entryObject.getKey();
            String orgCode = key.get(0);
            String orgName = key.get(1);
            Integer num = entryObject.getValue();
            if (num > 1) {
                errorMsg = String.format(ResManager.loadKDString("业务组织编码：%1$s，业务组织名称:%2$s,出现重复的数据！", "SimSafeguardOrgMappingPlugin_3", "imc-sim-formplugin"), orgCode, orgName);
                break;
            }
        }
        return errorMsg;
    }

}
