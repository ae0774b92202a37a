/*
 * Static helpers for red information tables: building application serial numbers, resolving the
 * organization for a tax number, converting a table into an unsaved red invoice, and checking that
 * a bill's info code exists in its organization with the same buyer and seller tax numbers.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RandomString;

/**
 * 红字信息表（sim_red_info）
 */
public class RedInfoHelper {

    /** 申请流水号：设备编号 + 申请时间（yyMMddHHmmss）+ 4 位随机串 */
    public static String generateRedInfoSerialNo(String jqbh) {
        // Length is the device number's length plus 12 time digits plus 4 random characters.
        // Serials made in the same second differ only in the random part.
        return jqbh + DateUtils.format(new Date(), "yyMMddHHmmss") + RandomString.getRandom(4);
    }

    /** 税号所属的组织（其企业信息的税号为 taxNo），没有时为 0 */
    public static Long getTaxOrgId(String taxNo) {
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo.number", "=", taxNo).toArray());
        // Returns 0L rather than null when no organization matches, so callers can test for 0.
        return org == null ? 0L : org.getLong("id");
    }

    /** 红字信息表转红字待开发票（含明细），未保存 */
    public static DynamicObject redInfoToInvoice(DynamicObject redInfo) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // After copying, the id is replaced with a new global id so the invoice does not share the
        // information table's primary key.
        DynamicObjectUtil.copyDynamicObject(redInfo, invoice, false);
        invoice.set("id", DBServiceHelper.genGlobalLongId());
        // The org reference is reduced to its long id because the invoice stores orgid as a plain
        // value.
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(redInfo.get("org")));
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("billstatus", null);
        // Every copied item also gets a fresh id, so the item rows do not share keys with the
        // source rows.
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("id", DBServiceHelper.genGlobalLongId());
        }
        return invoice;
    }

    /** 单据组织下的信息表须存在，且与单据的购销方税号一致 */
    public static void checkRedInfo(String infoCode, DynamicObject bill) {
        // A blank info code skips every check, so bills without a table pass.
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        // The lookup is limited to the bill's organization, so the same code under another
        // organization counts as not found.
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true),
                new QFilter("infocode", "=", infoCode).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))).toArray());
        if (redInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字信息表编号%s不存在", "RedInfoHelper_0", "imc-sim-service"), infoCode));
        }
        // Buyer is checked before seller. A field is compared only when the bill's value is not
        // blank, so an empty tax number on the bill never fails.
        for (String field : new String[]{"buyertaxno", "salertaxno"}) {
            if (StringUtils.isNotBlank(bill.getString(field)) && !bill.getString(field).equals(redInfo.getString(field))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s的购销方税号与单据不一致", "RedInfoHelper_1", "imc-sim-service"), infoCode));
            }
        }
    }
}
