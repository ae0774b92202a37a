/*
 * Supplies declaration-bill code with the invoicing rule settings, the quantity to invoice and
 * currency exchange rates. A BgdConfig built by getBgdConfig carries the rule's issue and quantity
 * settings plus the collecting organisation. The other methods read that config to pick a quantity
 * column or to narrow the exchange-rate lookup to the organisation.
 */
package kd.imc.sim.declarationbill.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;

/**
 * 报关单开票规则、开票数量与汇率
 */
public class BgdHelper {

    /**
     * Issue-config value meaning invoicing at the transaction price.
     */
    private static final String ISSUE_BY_DEAL = "2";
    /**
     * Quantity-source value that selects the legal quantity column qty1.
     */
    private static final String NUM_BY_LEGAL = "2";
    /**
     * Currency number treated as the local currency, whose rate is fixed at 1.
     */
    private static final String LOCAL_CURRENCY = "CNY";

    /** 开票规则（sim_bgd_issue_rule）的配置，规则为空时为空配置 */
    public static BgdConfig getBaseConfig(DynamicObject rule) {
        BgdConfig config = new BgdConfig();
        // A null rule leaves both settings unset, so getIssueNum falls back to gqty.
        if (rule != null) {
            config.setIssueConfig(rule.getString("issueconfig"));
            config.setNumSource(rule.getString("numsource"));
        }
        return config;
    }

    /** 规则配置加上采集组织，汇率取该组织的汇率表 */
    public static BgdConfig getBgdConfig(BgdCollectDTO dto, DynamicObject rule) {
        BgdConfig config = getBaseConfig(rule);
        // Without an organisation the org id stays null, and getExchangeRate then searches the
        // rates of every organisation.
        if (dto.getOrg() != null) {
            config.setOrgId(dto.getOrg().getLong("id"));
        }
        return config;
    }

    /** 开票数量：按规则取法定数量或成交数量 */
    public static BigDecimal getIssueNum(DynamicObject item, BgdConfig config) {
        // Any quantity source other than "2", including null, reads gqty.
        return item.getBigDecimal(NUM_BY_LEGAL.equals(config.getNumSource()) ? "qty1" : "gqty");
    }

    /** 人民币成交额即为开票额（按成交价开票，或离岸价成交）时不扣运保杂费 */
    public static boolean isRmbFobWay(String issueConfig, String transModeName) {
        return ISSUE_BY_DEAL.equals(issueConfig) || "FOB".equals(transModeName);
    }

    public static boolean isEqualsCurr(DynamicObject curr, DynamicObject otherCurr) {
        // Compares by id, so two objects for the same currency match; if either is null the result
        // is false.
        return curr != null && otherCurr != null && curr.getLong("id") == otherCurr.getLong("id");
    }

    /** 币种在该日期生效的最新汇率（bdm_exchange_rate），本位币为 1，无汇率为 0 */
    public static BigDecimal getExchangeRate(Date date, DynamicObject currency, BgdConfig config) {
        if (date == null || currency == null) {
            return BigDecimal.ZERO;
        }
        if (LOCAL_CURRENCY.equals(currency.getString("number"))) {
            return BigDecimal.ONE;
        }
        // Only rates effective on or before the date qualify. Sorting by effectdate descending
        // with a limit of 1 picks the latest of them.
        QFilter filter = new QFilter("currency.id", "=", currency.getLong("id")).and("effectdate", "<=", date);
        if (config.getOrgId() != null) {
            filter.and("org.id", "=", config.getOrgId());
        }
        DynamicObjectCollection rates = QueryServiceHelper.query("bdm_exchange_rate", "rate", filter.toArray(), "effectdate desc", 1);
        // When no rate is found the result is zero, so callers must read 0 as "no rate".
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal("rate");
    }
}
