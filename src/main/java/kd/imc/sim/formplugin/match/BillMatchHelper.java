/*
 * Fills in missing or mismatched fields on invoice request bills from master data: buyer header
 * address rows, a merge rule, seller address and bank, and drawer, reviewer and payee names. Each
 * public method handles one concern and leaves the bill untouched when no source row is found.
 * defaultSetting and fillBlank are shared: the first picks one settings row, and the second copies
 * only into blank bill fields.
 */
package kd.imc.sim.formplugin.match;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;

/**
 * 开票申请单的匹配：抬头地址银行、拆合规则、销方地址银行、开票人等
 */
public class BillMatchHelper {

    /**
     * Order matters: the Nth comma-separated flag in a drawer strategy enables the Nth role here.
     */
    private static final String[] DRAWER_ROLES = {"drawer", "reviewer", "payee"};

    /**
     * 按购方地址电话或开户行及账号取抬头分录（items）中相同的一行，没有时取默认行，写回购方地址、银行、电话、邮箱；都没有时不变
     */
    public void matchBuyerAddrAndBank(DynamicObject bill, DynamicObjectCollection titleItems) {
        String addr = bill.getString("buyeraddr");
        String bank = bill.getString("buyerbank");
        DynamicObject matched = null;
        // A row matching on address or bank wins and ends the loop. Blank bill values never match.
        // A default row is only a fallback, so a later exact match still replaces it.
        for (DynamicObject item : titleItems) {
            if (StringUtils.isNotBlank(addr) && addr.equals(item.getString("addr"))
                || StringUtils.isNotBlank(bank) && bank.equals(item.getString("bank"))) {
                matched = item;
                break;
            }
            if (matched == null && item.getBoolean("isdefault")) {
                matched = item;
            }
        }
        // Without a match or default row, the bill keeps its own buyer values. Otherwise all four
        // fields are overwritten, including with blank values from the matched row.
        if (matched == null) {
            return;
        }
        bill.set("buyeraddr", matched.getString("addr"));
        bill.set("buyerbank", matched.getString("bank"));
        bill.set("buyerphone", matched.getString("phone"));
        bill.set("buyeremail", matched.getString("email"));
    }

    /** ruleType "2"：未设合并规则的单据取组织下第一条启用的合并规则（bdm_merge_rule_strategy） */
    public void matchSplitOrMergeRule(Long orgId, List<DynamicObject> bills, String ruleType) {
        // Any other ruleType, including null, does nothing.
        if (!"2".equals(ruleType)) {
            return;
        }
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bdm_merge_rule_strategy", orgId).and("enable", "=", "1");
        // loadSingle is given the filter, and the rule it returns is used for every bill in the
        // list.
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_merge_rule_strategy", "id,name", filter.toArray());
        for (DynamicObject bill : bills) {
            // Bills that already have a merge rule keep it.
            if (rule != null && bill.getDynamicObject("mergerule") == null) {
                bill.set("mergerule", rule);
            }
        }
    }

    /** 销方地址电话、银行账号为空时取开票设置（默认的一条，没有默认取第一条） */
    public void matchSalerAddrAndBank(DynamicObject bill, DynamicObject[] settings) {
        fillBlank(bill, defaultSetting(settings), "saleraddr", "salerbank");
    }

    /** 按组织的第一条开票人策略（没有时用默认策略），策略为 "1" 的开票人、复核人、收款人为空时取销方的开票设置 */
    public void matchDrawer(DynamicObject bill, DynamicObject[] strategies, DynamicObject defaultStrategy) {
        // A non-empty strategies array wins, and only its first element is used.
        DynamicObject strategy = strategies != null && strategies.length > 0 ? strategies[0] : defaultStrategy;
        String[] flags = strategy.getString("drawerstrategy").split(",");
        List<String> roles = new ArrayList<>(DRAWER_ROLES.length);
        // Flags beyond three are ignored. For example, "1,0,1" enables drawer and payee.
        for (int i = 0; i < Math.min(flags.length, DRAWER_ROLES.length); i++) {
            if ("1".equals(flags[i].trim())) {
                roles.add(DRAWER_ROLES[i]);
            }
        }
        String taxNo = bill.getString("salertaxno");
        List<DynamicObject> settings = BillValidaterHelper.getSettingByTaxNo(Collections.singleton(taxNo)).get(taxNo);
        // Settings are looked up by seller tax number. When none exist, fillBlank gets null and
        // changes nothing.
        fillBlank(bill, settings == null ? null : defaultSetting(settings.toArray(new DynamicObject[0])), roles.toArray(new String[0]));
    }

    private static DynamicObject defaultSetting(DynamicObject[] settings) {
        for (DynamicObject setting : settings) {
            if (setting.getBoolean("isdefault")) {
                return setting;
            }
        }
        // With no default row the first row is taken. An empty array gives null.
        return settings.length == 0 ? null : settings[0];
    }

    private static void fillBlank(DynamicObject bill, DynamicObject setting, String... fields) {
        for (String field : fields) {
            // Only blank bill fields are filled, so values the user entered are never replaced.
            if (setting != null && StringUtils.isBlank(bill.getString(field))) {
                bill.set(field, setting.getString(field));
            }
        }
    }
}
