/*
 * Keeps a customs-declaration invoicing form consistent as the user edits it: most edit methods
 * check the new value, put the old value back with a tip when it is out of range, and then
 * recompute dependent row and header amounts on the plugin's data model. Rate edits go through
 * updateAllExchangeRate, which copies one rate to every currency slot (deal, fee, insurance,
 * other, dollar) holding the same currency and rederives local charge amounts. Charge, rule and
 * some rate edits then rerun calculateAllIssueAmount, which rebuilds every row's issue amount,
 * price and origin amount and the header totals. Single-row edits of price, amount or dollar
 * amount update that row and call countHeadAmount to resum the header. Model writes are grouped
 * between beginInit and endInit and followed by explicit updateView calls, and reverts are
 * bracketed by a page-cache entry keyed on the page id.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.dto.bgd.service.BgdCollectDTO;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.declarationbill.helper.BgdHelper;

/**
 * @description： 报单开票变更控制类
 */
public class DeclarationFormControl {


    /**
     * 编辑开票规则
     */
    public static void editIssueRule(AbstractFormPlugin plugin, final String name, final Object newValue, final Object oldValue) {
        IFormView view = plugin.getView();
        // A cleared rule or a missing export date both put the old value back into the field named
        // by the caller and show a tip, because the rate lookup done by the other overload needs
        // both the rule and the date.
        if (null == newValue) {
            view.getModel().setValue(name, oldValue);
            view.showTipNotification(ResManager.loadKDString("报关单开票规则不能为空", "DeclarationFormControl_0", "imc-sim-service"));
            return;
        }

        Date ieDate = (Date) view.getModel().getValue("iedate");
        if (null == ieDate) {
            view.getModel().setValue(name, oldValue);
            view.showTipNotification(ResManager.loadKDString("请先选择出口日期", "DeclarationFormControl_1", "imc-sim-service"));
            return;
        }
        // Resolves to the three-argument overload, whose parameter order is (oldValue, newRule),
        // so the arguments are passed swapped relative to this method's own (newValue, oldValue).
        editIssueRule(plugin, oldValue, newValue);
    }


    /**
     * 编辑开票单价
     */
    public static void editIssuePrice(AbstractFormPlugin plugin, Object oldValue, Object newValue, int editIndex) {
        IFormView view = plugin.getView();

        BigDecimal issuePrice = (BigDecimal) newValue;
        // A negative price is replaced by the old value; zero is accepted. The page-cache entry
        // keyed by page id exists only while the reverting setValue runs and is removed right
        // after it.
        if (BigDecimalUtil.lessZero(issuePrice)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueprice", oldValue, editIndex);
            view.showTipNotification(ResManager.loadKDString("单价不能小于0", "DeclarationFormControl_2", "imc-sim-service"));
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        BigDecimal dollarAmount = (BigDecimal) view.getModel().getValue("issuedolaramount", editIndex);
        // Rows carrying a non-zero dollar amount get their issue amount from the dollar figure, so
        // a manual price edit on such a row is undone silently, with no tip.
        if (!BigDecimalUtil.compareZero(dollarAmount)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueprice", oldValue, editIndex);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }


        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(editIndex);

        // The issue quantity depends on the header issue rule: BgdHelper builds the base config
        // from it and picks this row's quantity through that config.
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);

        // Writes between beginInit and endInit reach the screen only through the updateView calls
        // placed after endInit, so any field written here must also be listed there.
        view.getModel().beginInit();
        // Issue amount is price times issue quantity, rounded half-up to MONEY_ACCURACY, e.g.
        // price 12.5 and quantity 4 give 50.
        BigDecimal issueAmount = issuePrice.multiply(issueNum).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
        view.getModel().setValue("issueamount", issueAmount, editIndex);

        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        // The trade-currency origin amount is rederived only for a non-zero deal rate, e.g. 50 at
        // rate 6.25 gives 8; with a zero rate the row keeps its previous origin amount.
        if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
            BigDecimal issueOriginalAmount = issueAmount.divide(dealExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("issueoriginamount", issueOriginalAmount, editIndex);
        }

        // Unpushed amount restarts at the full issue amount, computed the same way as the line
        // above.
        view.getModel().setValue("unpushamount", issuePrice.multiply(issueNum).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP), editIndex);
        view.getModel().endInit();
        view.updateView("issueamount", editIndex);
        view.updateView("issueoriginamount", editIndex);
        view.updateView("unpushamount", editIndex);
        // Header totals are resummed from all rows now that this row has changed.
        countHeadAmount(plugin);
    }

    /**
     * 计算表头开票金额
     */
    private static void countHeadAmount(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        // Five row fields are summed over every row; the issue total is written to both
        // issuetotalamount and totalunpushamount, so after any row edit the header unpushed total
        // equals the issue total.
        BigDecimal totalIssueAmount = BigDecimal.ZERO;
        BigDecimal totalDealFromAmount = BigDecimal.ZERO;
        BigDecimal totalDealAmount = BigDecimal.ZERO;
        BigDecimal totalIssueDollarAmount = BigDecimal.ZERO;
        BigDecimal totalFromAmount = BigDecimal.ZERO;
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject item = itemList.get(i);
            BigDecimal itemIssueAmount = item.getBigDecimal("issueamount");
            BigDecimal itemDealFromAmount = item.getBigDecimal("decltotal");
            BigDecimal itemDealAmount = item.getBigDecimal("deallocalamount");
            BigDecimal itemDollarAmount = item.getBigDecimal("issuedolaramount");
            BigDecimal itemFromAmount = item.getBigDecimal("issueoriginamount");
            totalIssueAmount = totalIssueAmount.add(itemIssueAmount);
            totalDealFromAmount = totalDealFromAmount.add(itemDealFromAmount);
            totalDealAmount = totalDealAmount.add(itemDealAmount);
            totalIssueDollarAmount = totalIssueDollarAmount.add(itemDollarAmount);
            totalFromAmount = totalFromAmount.add(itemFromAmount);
        }
        view.getModel().setValue("issuetotalamount", totalIssueAmount);
        view.getModel().setValue("totalunpushamount", totalIssueAmount);
        view.getModel().setValue("dealtotalamount", totalDealAmount);
        view.getModel().setValue("dealtotalfromamount", totalDealFromAmount);
        view.getModel().setValue("issuedollartotalamount", totalIssueDollarAmount);
        view.getModel().setValue("issuefromamount", totalFromAmount);

        // These header writes are made outside beginInit, and all six fields are still refreshed
        // explicitly.
        updateFields(plugin, "issuetotalamount",
                "totalunpushamount", "dealtotalamount",
                "dealtotalfromamount", "issuedollartotalamount", "issuefromamount");
    }


    /**
     * 编辑开票金额
     */
    public static void editIssueAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue, int editIndex) {
        IFormView view = plugin.getView();

        BigDecimal issueAmount = (BigDecimal) newValue;
        // Negative amounts are reverted with a tip; zero passes this check.
        if (BigDecimalUtil.lessZero(issueAmount)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueamount", oldValue, editIndex);
            view.showTipNotification(ResManager.loadKDString("开票金额必须大于0", "DeclarationFormControl_3", "imc-sim-service"));
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        BigDecimal dollarAmount = (BigDecimal) view.getModel().getValue("issuedolaramount", editIndex);
        // Same rule as for the price: a row with a non-zero dollar amount keeps its dollar-derived
        // issue amount, and the edit is undone without a tip.
        if (!BigDecimalUtil.compareZero(dollarAmount)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("issueamount", oldValue, editIndex);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(editIndex);
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        // The quantity is taken through the issue rule's config, as in editIssuePrice, and divides
        // the edited amount to give the price further down.
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);

        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        view.getModel().beginInit();

        if (tradeCurr == dollarCurr && dollarAmount.compareTo(BigDecimal.ZERO) != 0) {
            view.getModel().setValue("issueoriginamount", dollarAmount, editIndex);
        } else {
            // Converts the local amount to trade currency by dividing by the deal rate;
            // rateConverter returns zero for a rate of zero or below, e.g. 710 at rate 7.1 gives
            // 100.
            BigDecimal originAmount = rateConverter(issueAmount, dealExchangeRate, false);
            view.getModel().setValue("issueoriginamount", originAmount, editIndex);
        }

        // Price is back-derived by PriceHelper from the edited amount and the issue quantity.
        view.getModel().setValue("issueprice", PriceHelper.calcPriceOrNum(issueAmount, issueNum, true), editIndex);
        // Unpushed amount takes the edited value as entered.
        view.getModel().setValue("unpushamount", newValue, editIndex);
        view.getModel().endInit();
        view.updateView("issueprice", editIndex);
        view.updateView("unpushamount", editIndex);
        view.updateView("issueoriginamount", editIndex);
        countHeadAmount(plugin);
    }

    public static void updateItemFields(AbstractFormPlugin plugin,
                                        DynamicObjectCollection items, String... fields) {
        // Refreshes every listed field on every row index, one updateView call per pair, so the
        // work grows with rows times fields; the collection only supplies the row count.
        for (int i = 0; i < items.size(); i++) {
            for (String field : fields) {
                plugin.getView().updateView(field, i);
            }
        }
    }


    /**
     * 计算所有的开票金额
     */
    public static void calculateAllIssueAmount(AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();

        // The issue rule gives the base config; a non-blank issue way on the form replaces its
        // issue config, which changes both the quantity chosen per row and the RMB FOB test that
        // decides whether charges are deducted.
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        String issueWay = (String) view.getModel().getValue("issueway");
        if (StringUtils.isNotBlank(issueWay)) {
            baseConfig.setIssueConfig(issueWay);
        }
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        String transModeName = (String) view.getModel().getValue("transmodename");
        // Header deal total in trade currency; it is the denominator of every row's share of the
        // charges, so it must be non-zero whenever a C&F or CIF row is deducted, since
        // BigDecimal.divide throws on a zero divisor.
        BigDecimal totalFromAmount = (BigDecimal) view.getModel().getValue("dealtotalfromamount");
        BigDecimal feeAmount = (BigDecimal) view.getModel().getValue("feeamount");
        BigDecimal otherAmount = (BigDecimal) view.getModel().getValue("otherlocalamount");
        BigDecimal insurAmount = (BigDecimal) view.getModel().getValue("insurlocalamount");
        BigDecimal dollarExchangeRate = (BigDecimal) view.getModel().getValue("dollarexchangerate");
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");

        BigDecimal feeAndOther = feeAmount.add(otherAmount);
        // feeAndOther is freight plus other charges. threeAmount adds insurance as well, and is
        // used for the CIF rows.
        BigDecimal threeAmount = feeAmount.add(otherAmount).add(insurAmount);


        // 最后一次扣除总和
        int lastIndex = items.size() - 1;
        // lastIndex is -1 for an empty table, in which case neither loop runs; otherwise it marks
        // the row that may take the remainder, while lastTotalDeducAmount accumulates the shares
        // handed to the rows before it.
        BigDecimal lastTotalDeducAmount = BigDecimal.ZERO;
        BigDecimal totalIssueLocalAmount = BigDecimal.ZERO;
        BigDecimal totalOriginalIssueAmount = BigDecimal.ZERO;

        // Sum of deallocalamount over all rows, including dollar rows whose local deal amount is
        // not recomputed in this pass.
        BigDecimal dealTotalRmbAmount = BigDecimal.ZERO;

        // Everything written from here to endInit is refreshed afterwards by updateItemFields and
        // updateFields.
        view.getModel().beginInit();
        boolean containsDollarAmount = false;
        // A first pass only detects whether any row has a non-zero dollar amount; the flag must be
        // known before the last row is reached, because it decides how that row's deduction is
        // formed.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal dollarIssuedAmount = item.getBigDecimal("issuedolaramount");
            if (!BigDecimalUtil.compareZero(dollarIssuedAmount)) {
                containsDollarAmount = true;
            }
        }

        for (int i = 0; i < items.size(); i++) {

            BigDecimal deducAmount = BigDecimal.ZERO;
            DynamicObject item = items.get(i);


            BigDecimal dollarIssuedAmount = item.getBigDecimal("issuedolaramount");
            // Dollar rows need both a non-zero dollar amount and a non-zero dollar rate; the local
            // issue amount is then dollar times rate, e.g. 100 at 7.1 gives 710, and the price
            // uses the issuenum already on the row. With a zero rate the row falls through to the
            // declared-total path instead.
            if (!BigDecimalUtil.compareZero(dollarIssuedAmount)
                    && !BigDecimalUtil.compareZero(dollarExchangeRate)) {
                BigDecimal issueAmount = rateConverter(dollarIssuedAmount, dollarExchangeRate, true);
                BigDecimal num = (BigDecimal) view.getModel().getValue("issuenum", i);
                view.getModel().setValue("issueamount", issueAmount, i);
                view.getModel().setValue("issueprice", PriceHelper.calcPriceOrNum(issueAmount, num, true), i);
                view.getModel().setValue("unpushamount", issueAmount, i);
            } else {
                // Declared-total path: the issue quantity comes from the config, and decltotal is
                // this row's basis for its share of the charges.
                BigDecimal issueNum  = BgdHelper.getIssueNum(item, baseConfig);
                BigDecimal dealTotalFromAmount = item.getBigDecimal("decltotal");
                // 不是 rmbfob,需要计算扣减
                if (!BgdHelper.isRmbFobWay(baseConfig.getIssueConfig(), transModeName)) {
                    // Only the C&F and CIF mode names deduct anything; any other transport mode
                    // name leaves deducAmount at zero.
                    if ("C&F".equals(transModeName)) {
                        // 中间记录直接计算
                        if (i != lastIndex) {
                            // Middle rows take decltotal over the header total, rounded to two
                            // places before multiplying, so 1/3 becomes 0.33. Example: total 1000,
                            // rows 300, 300 and 400, charges 50: ratios 0.30 and 0.30 give 15 and
                            // 15.
                            deducAmount = dealTotalFromAmount.divide(totalFromAmount, 2, RoundingMode.HALF_UP).multiply(feeAndOther);
                            lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                        } else {
                            // Dollar rows add nothing to lastTotalDeducAmount, so a remainder
                            // would load their share onto the last row; when any dollar row exists
                            // the last row takes a plain proportional share instead.
                            if (containsDollarAmount) {
                                // 强制不尾差
                                deducAmount = dealTotalFromAmount.divide(totalFromAmount, 2, RoundingMode.HALF_UP).multiply(feeAndOther);
                            } else {
                                // Without dollar rows the last row absorbs rounding: continuing
                                // the example, 50 minus 30 leaves 20 for the 400 row, so the row
                                // deductions add up exactly to the charges.
                                deducAmount = feeAndOther.subtract(lastTotalDeducAmount);
                            }
                        }
                    } else if ("CIF".equals(transModeName)) {
                        // 中间记录直接计算
                        if (i != lastIndex) {
                            // Same share rule as C&F, but applied to freight, other charges and
                            // insurance together, e.g. ratio 0.30 of a 60 total gives 18.
                            deducAmount = dealTotalFromAmount.divide(totalFromAmount, 2, RoundingMode.HALF_UP).multiply(threeAmount);
                            lastTotalDeducAmount = lastTotalDeducAmount.add(deducAmount);
                        } else {
                            if (containsDollarAmount) {
                                // 强制不尾差
                                deducAmount = dealTotalFromAmount.divide(totalFromAmount, 2, RoundingMode.HALF_UP).multiply(threeAmount);
                            } else {
                                // For CIF the remainder is taken from freight, other charges and
                                // insurance together, as are the middle rows' shares above.
                                deducAmount = threeAmount.subtract(lastTotalDeducAmount);
                            }
                        }
                    }
                }

                // Written for every non-dollar row, and zero when no deduction applies.
                view.getModel().setValue("deductamount", deducAmount, i);
                // 计算一次 人民币离岸价
                BigDecimal declTotal = item.getBigDecimal("decltotal");
                // Local deal amount is decltotal times the deal rate, e.g. 300 at 7.1 gives 2130.
                // It is set on the row object directly because the following lines read it back
                // from there.
                BigDecimal dealLocalAmount = declTotal.multiply(dealExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
                item.set("deallocalamount", dealLocalAmount);
                BigDecimal dealNum = item.getBigDecimal("gqty");
                // A local unit price is derived only for a non-zero declared quantity; otherwise
                // the row keeps its previous local price.
                if (!BigDecimalUtil.compareZero(dealNum)) {
                    item.set("deallocalprice", PriceHelper.calcPriceOrNum(dealLocalAmount, dealNum, true));
                }
                // Issue amount is the local deal amount minus the deduction, e.g. 2130 minus 15
                // gives 2115, and the same figure seeds the unpushed amount.
                BigDecimal issueAmount = item.getBigDecimal("deallocalamount").subtract(deducAmount).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
                view.getModel().setValue("issueamount", issueAmount, i);
                view.getModel().setValue("unpushamount", issueAmount, i);
                view.getModel().setValue("issuenum", issueNum, i);
                // A zero issue quantity gives a zero price instead of a division; the amount used
                // is read back from the row right after it was set through the model.
                if (!BigDecimalUtil.compareZero(issueNum)) {
                    view.getModel().setValue("issueprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("issueamount"), issueNum, true), i);
                } else {
                    view.getModel().setValue("issueprice", BigDecimal.ZERO, i);
                }
            }
            // Totals are read from the row after either branch, so dollar rows and declared-total
            // rows are added alike.
            totalIssueLocalAmount = totalIssueLocalAmount.add(item.getBigDecimal("issueamount"));

            BigDecimal dollarIssueAmount = (BigDecimal) item.get("issuedolaramount");
            BigDecimal issueRmbAmount = (BigDecimal) item.get("issueamount");
            // 美元字段金额零和折算原币
            if (BgdHelper.isEqualsCurr(dollarCurr, tradeCurr)) {
                if (!BigDecimalUtil.compareZero(dollarIssueAmount)) {
                    view.getModel().setValue("issueoriginamount", dollarIssueAmount, i);
                } else if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                    view.getModel().setValue("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP), i);
                }
            } else if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
                view.getModel().setValue("issueoriginamount", issueRmbAmount.divide(dealExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP), i);
            }

            totalOriginalIssueAmount = totalOriginalIssueAmount.add(item.getBigDecimal("issueoriginamount"));

            dealTotalRmbAmount = dealTotalRmbAmount.add(item.getBigDecimal("deallocalamount"));
        }
        // 刷新总的开票金额和 未开票金额
        view.getModel().setValue("dealtotalamount", dealTotalRmbAmount);
        // The unpushed header total is reset to the full issue total; the trade-currency header
        // total dealtotalfromamount is only refreshed below, not recomputed.
        view.getModel().setValue("issuetotalamount", totalIssueLocalAmount);
        view.getModel().setValue("issuefromamount", totalOriginalIssueAmount);
        view.getModel().setValue("totalunpushamount", totalIssueLocalAmount);
        view.getModel().endInit();

        // Row-level refresh of everything written above, including the fields set directly on row
        // objects.
        updateItemFields(plugin, items, "deductamount", "issueamount",
                "issueprice", "issuenum", "unpushamount", "deallocalprice", "issueoriginamount", "deallocalamount");
        updateFields(plugin, "issuetotalamount", "totalunpushamount",
                "issuefromamount", "dealtotalfromamount", "dealtotalamount");
    }


    /**
     * 设置杂费的汇率
     */
    public static void editOtherExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        // Only a rate above zero is accepted; anything else restores the old rate with a tip,
        // bracketed by the page-cache entry as elsewhere.
        if (!BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("otherexchangerate", oldValue);
            view.showTipNotification(ResManager.loadKDString("汇率必须大于0", "DeclarationFormControl_4", "imc-sim-service"));
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object otherMark = view.getModel().getValue("otherMark");
        // The rate is kept to four places half-up, e.g. 7.12345 becomes 7.1235, and is then copied
        // to every slot that shares the other-charges currency.
        BigDecimal newExchangeRate = ((BigDecimal) newValue).setScale(4, RoundingMode.HALF_UP);
        DynamicObject otherCurr = (DynamicObject) view.getModel().getValue("othercurr");
        updateAllExchangeRate(plugin, newExchangeRate, otherCurr);
        // With mark "3" the local other-charge amount is rederived as the stored other value times
        // the new rate, e.g. 100 at 7.1 gives 710.
        if ("3".equals(otherMark)) {
            BigDecimal otherRate = (BigDecimal) view.getModel().getValue("otherrate");
            view.getModel().setValue("otherlocalamount", otherRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 设置保费的汇率
     */
    public static void editInsurExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        if (!BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("insurexchangerate", oldValue);
            view.showTipNotification(ResManager.loadKDString("汇率必须大于0", "DeclarationFormControl_4", "imc-sim-service"));
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object insurMark = view.getModel().getValue("insurMark");
        // Rounded to four places and copied to every slot sharing the insurance currency before
        // the insurance rate field is refreshed.
        BigDecimal newExchangeRate = ((BigDecimal) newValue).setScale(4, RoundingMode.HALF_UP);
        DynamicObject insurCurr = (DynamicObject) view.getModel().getValue("insurcurr");
        updateAllExchangeRate(plugin, newExchangeRate, insurCurr);
        view.updateView("insurexchangerate");
        // With mark "3" the local insurance amount becomes the insurance value times the new rate.
        if ("3".equals(insurMark)) {
            BigDecimal insurRate = (BigDecimal) view.getModel().getValue("insurrate");
            view.getModel().setValue("insurlocalamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    /**
     * 设置运费的汇率
     */
    public static void editFeeExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        if (!BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("feeexchangerate", oldValue);
            view.showTipNotification(ResManager.loadKDString("汇率必须大于0", "DeclarationFormControl_4", "imc-sim-service"));
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object feeMark = view.getModel().getValue("feeMark");
        // Rounded to four places and copied to every slot sharing the freight currency before the
        // freight rate field is refreshed.
        BigDecimal newExchangeRate = ((BigDecimal) newValue).setScale(4, RoundingMode.HALF_UP);
        DynamicObject feeCurr = (DynamicObject) view.getModel().getValue("feecurr");
        updateAllExchangeRate(plugin, newExchangeRate, feeCurr);
        view.updateView("feeexchangerate");
        // With mark "3" the local freight amount becomes the freight value times the new rate,
        // e.g. 100 at 7.1 gives 710.
        if ("3".equals(feeMark)) {
            BigDecimal feeRate = (BigDecimal) view.getModel().getValue("feerate");
            view.getModel().setValue("feeamount", feeRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    public static void updateFields(AbstractFormPlugin plugin, String... fields) {
        // Refreshes header fields one at a time; callers use it after writing inside beginInit and
        // endInit.
        for (String field : fields) {
            plugin.getView().updateView(field);
        }
    }


    public static void editDealExchangeRate(AbstractFormPlugin plugin, String name, BigDecimal newValue, Object oldValue) {
        IFormView view = plugin.getView();
        // name is the edited rate field, so the revert goes back to that field rather than to a
        // fixed one.
        if (!BigDecimalUtil.greaterZero(newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification(ResManager.loadKDString("汇率必须大于0", "DeclarationFormControl_4", "imc-sim-service"));
            view.getModel().setValue(name, oldValue);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        DynamicObjectCollection items = view.getModel().getEntryEntity("items");
        BigDecimal totalDealAmount = BigDecimal.ZERO;
        BigDecimal newExchangeRate = newValue.setScale(4, RoundingMode.HALF_UP);
        //修改成交币种对应的汇率
        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        // The rate is first copied to every slot that uses the trade currency, which can also
        // change the fee, insurance or other amounts and the dollar rate.
        updateAllExchangeRate(plugin, newExchangeRate, tradeCurr);
        view.getModel().beginInit();
        for (int i = 0; i < items.size(); i++) {
            BigDecimal dealFromAmount = items.get(i).getBigDecimal("decltotal");
            BigDecimal dealNum = items.get(i).getBigDecimal("gqty");
            // Each row's local deal amount is decltotal times the new rate, e.g. 300 at 7.1 gives
            // 2130, and the header deal total is the sum over all rows.
            BigDecimal dealAmount = dealFromAmount.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("deallocalamount", dealAmount, i);
            //若数量大于0，则折算
            if (BigDecimalUtil.greaterZero(dealNum)) {
                // Rows whose quantity is zero or below keep their previous local price.
                BigDecimal dealPrice = PriceHelper.calTaxUnitPrice(dealAmount, dealNum, true);
                view.getModel().setValue("deallocalprice", dealPrice, i);
            }
            totalDealAmount = totalDealAmount.add(dealAmount);
        }
        view.getModel().setValue("dealtotalamount", totalDealAmount);
        view.getModel().endInit();
        updateItemFields(plugin, items, "deallocalamount", "deallocalprice");
        updateFields(plugin, "dealtotalamount");
    }


    /**
     * 编辑杂费金额,并折算杂费值后重算开票金额
     */
    public static void editOtherAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        // Zero is allowed; only a negative other charge is reverted.
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification(ResManager.loadKDString("杂费必须大于等于0", "DeclarationFormControl_5", "imc-sim-service"));
            view.getModel().setValue("otherlocalamount", oldValue);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) newValue;
        view.getModel().beginInit();
        Object otherMark = view.getModel().getValue("otherMark");
        BigDecimal otherExchangeRate = (BigDecimal) view.getModel().getValue("otherexchangerate");
        // With mark "3" and a non-zero rate, the foreign other value is back-derived from the
        // local amount, e.g. 710 at 7.1 gives 100.
        if (("3").equals(otherMark) && !BigDecimalUtil.compareZero(otherExchangeRate)) {
            BigDecimal otherRate = amount.divide(otherExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("otherrate", otherRate);
        }
        view.getModel().endInit();
        view.updateView("otherrate");
        // A charge change alters every row's deduction, so the whole issue calculation reruns; it
        // reads the header other amount from the model.
        calculateAllIssueAmount(plugin);
    }


    /**
     * 编辑运费金额,并折算运费值后重算开票金额
     */
    public static void editFeeAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        // Zero is allowed; only a negative freight amount is reverted.
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification(ResManager.loadKDString("运费必须大于等于0", "DeclarationFormControl_6", "imc-sim-service"));
            view.getModel().setValue("feeamount", oldValue);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) newValue;
        view.getModel().beginInit();
        Object feeMark = view.getModel().getValue("feeMark");
        BigDecimal feeExchangeRate = (BigDecimal) view.getModel().getValue("feeexchangerate");
        // With mark "3" and a non-zero rate, the foreign freight value is back-derived as the
        // local amount divided by the freight rate.
        if (("3").equals(feeMark) && !BigDecimalUtil.compareZero(feeExchangeRate)) {
            BigDecimal feeRate = amount.divide(feeExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("feerate", feeRate);
        }
        view.getModel().endInit();
        view.updateView("feerate");
        // Freight feeds every C&F and CIF deduction, so all rows are recalculated.
        calculateAllIssueAmount(plugin);
    }


    /**
     * 编辑保费金额,并折算保费值后重算开票金额
     */
    public static void editInsurAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        // Zero is allowed; only a negative insurance amount is reverted.
        if (BigDecimalUtil.lessZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification(ResManager.loadKDString("保费必须大于等于0", "DeclarationFormControl_7", "imc-sim-service"));
            view.getModel().setValue("insurlocalamount", oldValue);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        BigDecimal amount = (BigDecimal) newValue;
        view.getModel().beginInit();
        Object insurMark = view.getModel().getValue("insurMark");
        BigDecimal insurExchangeRate = (BigDecimal) view.getModel().getValue("insurexchangerate");
        // With mark "3" and a non-zero rate, the foreign insurance value is back-derived as the
        // local amount divided by the insurance rate.
        if (("3").equals(insurMark) && !BigDecimalUtil.compareZero(insurExchangeRate)) {
            BigDecimal insurRate = amount.divide(insurExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("insurrate", insurRate);
        }
        view.getModel().endInit();
        view.updateView("insurrate");
        // Insurance feeds the CIF deductions, so all rows are recalculated.
        calculateAllIssueAmount(plugin);
    }


    /**
     * 按新的开票规则重取各币种汇率并重算开票金额
     */
    public static void editIssueRule(AbstractFormPlugin plugin, Object oldValue, Object newRule) {
        IFormView view = plugin.getView();

        // Rates are looked up for the organisation over a one-day window on the export date, with
        // the config built from the new rule; oldValue is not read.
        BgdCollectDTO dto = new BgdCollectDTO();
        dto.setOrg((DynamicObject) (view.getModel().getValue("org")));
        Date ieDate = (Date) view.getModel().getValue("iedate");
        dto.setStart(ieDate);
        dto.setEnd(ieDate);
        BgdConfig config = BgdHelper.getBgdConfig(dto, (DynamicObject) newRule);
        DynamicObject tradeCurrency = (DynamicObject) view.getModel().getValue("tradecurr");
        // One rate is fetched per currency slot: trade, other, insurance and freight; the dollar
        // rate is not fetched here.
        BigDecimal tradeExchangeRate = BgdHelper.getExchangeRate(ieDate, tradeCurrency, config);
        DynamicObject otherCurrency = (DynamicObject) view.getModel().getValue("othercurr");
        BigDecimal otherExchangeRate = BgdHelper.getExchangeRate(ieDate, otherCurrency, config);
        DynamicObject insurCurrency = (DynamicObject) view.getModel().getValue("insurcurr");
        BigDecimal insurExchangeRate = BgdHelper.getExchangeRate(ieDate, insurCurrency, config);
        DynamicObject feeCurrency = (DynamicObject) view.getModel().getValue("feecurr");
        BigDecimal feeExchangeRate = BgdHelper.getExchangeRate(ieDate, feeCurrency, config);
        // The fetched rates are written straight to the rate fields without going through
        // updateAllExchangeRate, so local charge amounts with mark "3" are not rederived at this
        // point.
        view.getModel().beginInit();
        view.getModel().setValue("dealexchangerate", tradeExchangeRate);
        view.getModel().setValue("feeexchangerate", feeExchangeRate);
        view.getModel().setValue("insurexchangerate", insurExchangeRate);
        view.getModel().setValue("otherexchangerate", otherExchangeRate);
        view.getModel().endInit();
        updateFields(plugin, "dealexchangerate", "feeexchangerate", "insurexchangerate", "otherexchangerate");
        // Recomputes every row with the new rates and with the config the header rule now gives.
        calculateAllIssueAmount(plugin);
    }


    public static boolean isFieldNotBlank(Object value) {
        // Numeric zero counts as blank: a BigDecimal equal to zero, or any value whose text form
        // is a number equal to zero, returns false; everything else falls back to
        // StringUtils.isNotBlank on the value.
        if (value instanceof BigDecimal && BigDecimalUtil.compareZero((BigDecimal) value)) {
            return false;
        }

        String str = String.valueOf(value);
        if (BigDecimalUtil.isNumber(str) && BigDecimalUtil.compareZero(new BigDecimal(str))) {
            return false;
        }
        return StringUtils.isNotBlank(value);
    }

    public static void editIssueAmountByDollar(AbstractFormPlugin plugin, Object oldValue, Object newValue, int editIndex) {
        IFormView view = plugin.getView();
        DynamicObject dollarCurr = (DynamicObject) view.getModel().getValue("dollar");
        BigDecimal rate = (BigDecimal) view.getModel().getValue("dollarexchangerate");
        BigDecimal dollarAmount = (BigDecimal) newValue;
        // No range check is made on the dollar amount; the local issue amount is dollar times the
        // dollar rate, e.g. 100 at 7.1 gives 710.
        BigDecimal issueAmount = rateConverter(dollarAmount, rate, true);

        DynamicObjectCollection itemList = view.getModel().getEntryEntity("items");
        DynamicObject item = itemList.get(editIndex);
        BgdConfig baseConfig = BgdHelper.getBaseConfig((DynamicObject) view.getModel().getValue("issuerule"));
        BigDecimal issueNum = BgdHelper.getIssueNum(item, baseConfig);
        // Price is the converted amount divided by the rule-based issue quantity.
        BigDecimal issuePrice = PriceHelper.calcPriceOrNum(issueAmount, issueNum, true);

        DynamicObject tradeCurr = (DynamicObject) view.getModel().getValue("tradecurr");
        BigDecimal dealExchangeRate = (BigDecimal) view.getModel().getValue("dealexchangerate");
        view.getModel().beginInit();
        view.getModel().setValue("issueamount", issueAmount, editIndex);
        view.getModel().setValue("unpushamount", issueAmount, editIndex);
        // When the trade currency is the dollar, the typed dollar amount is the origin amount;
        // otherwise the local amount is divided by the deal rate, and a zero rate leaves the
        // origin amount unchanged.
        if (BgdHelper.isEqualsCurr(tradeCurr, dollarCurr)) {
            view.getModel().setValue("issueoriginamount", dollarAmount, editIndex);
        } else if (!BigDecimalUtil.compareZero(dealExchangeRate)) {
            BigDecimal issueOriginalAmount = issueAmount.divide(dealExchangeRate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
            view.getModel().setValue("issueoriginamount", issueOriginalAmount, editIndex);
        }
        view.getModel().setValue("issueprice", issuePrice, editIndex);
        view.getModel().endInit();

        view.updateView("issueamount", editIndex);
        view.updateView("unpushamount", editIndex);
        view.updateView("issueprice", editIndex);
        view.updateView("issueoriginamount", editIndex);
        // Header totals are resummed, picking up the new issue and origin amounts.
        countHeadAmount(plugin);
    }


    /**
     * With isConvertRMB the amount is multiplied by the rate, e.g. 100 at 7.1 gives 710; otherwise
     * it is divided, 710 at 7.1 giving 100, and a rate of zero or below returns zero so nothing is
     * divided by zero. Both results are rounded half-up to MONEY_ACCURACY.
     */
    public static BigDecimal rateConverter(BigDecimal money, BigDecimal rate, boolean isConvertRMB) {
        if (isConvertRMB) {
            return money.multiply(rate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
        }
        if (rate.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }
        return money.divide(rate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
    }


    public static void editDollarExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        if (!BigDecimalUtil.greaterZero((BigDecimal) newValue)) {
            plugin.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.showTipNotification(ResManager.loadKDString("汇率必须大于0", "DeclarationFormControl_4", "imc-sim-service"));
            view.getModel().setValue("dollarexchangerate", oldValue);
            plugin.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        // The dollar currency is the source, so the rate reaches the dollar slot and any other
        // slot holding the same currency; every row is then recalculated, with dollar rows taking
        // the new rate in their conversion.
        DynamicObject sourceCurr = (DynamicObject) model.getValue("dollar");

        updateAllExchangeRate(plugin, (BigDecimal) newValue, sourceCurr);
        calculateAllIssueAmount(plugin);
    }


    /**
     * Copies one rate, rounded to four places, into every rate field whose currency matches
     * sourceCurr under BgdHelper.isEqualsCurr; several slots can match at once, e.g. freight and
     * insurance in one currency. For freight, insurance and other charges with mark "3", the local
     * amount is rederived as the stored foreign value times the new rate.
     */
    private static void updateAllExchangeRate(AbstractFormPlugin plugin, BigDecimal newValue, DynamicObject sourceCurr) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        BigDecimal newExchangeRate = newValue.setScale(4, RoundingMode.HALF_UP);
        DynamicObject dollarCurr = (DynamicObject) model.getValue("dollar");
        DynamicObject insurCurr = (DynamicObject) model.getValue("insurcurr");
        DynamicObject feeCurr = (DynamicObject) model.getValue("feecurr");
        DynamicObject tradeCurr = (DynamicObject) model.getValue("tradecurr");
        DynamicObject otherCurr = (DynamicObject) model.getValue("othercurr");

        view.getModel().beginInit();
        if (BgdHelper.isEqualsCurr(sourceCurr, insurCurr)) {
            model.setValue("insurexchangerate", newExchangeRate);
            if ("3".equals(model.getValue("insurMark"))) {
                BigDecimal insurRate = (BigDecimal) view.getModel().getValue("insurrate");
                view.getModel().setValue("insurlocalamount", insurRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }

        }
        if (BgdHelper.isEqualsCurr(sourceCurr, feeCurr)) {
            model.setValue("feeexchangerate", newExchangeRate);
            if ("3".equals(model.getValue("feeMark"))) {
                BigDecimal feeRate = (BigDecimal) view.getModel().getValue("feerate");
                view.getModel().setValue("feeamount", feeRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }
        }

        if (BgdHelper.isEqualsCurr(sourceCurr, tradeCurr)) {
            model.setValue("dealexchangerate", newExchangeRate);
        }
        if (BgdHelper.isEqualsCurr(sourceCurr, otherCurr)) {
            model.setValue("otherexchangerate", newExchangeRate);
            if ("3".equals(model.getValue("otherMark"))) {
                BigDecimal otherRate = (BigDecimal) view.getModel().getValue("otherrate");
                view.getModel().setValue("otherlocalamount", otherRate.multiply(newExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
            }
        }
        if (BgdHelper.isEqualsCurr(sourceCurr, dollarCurr)) {
            model.setValue("dollarexchangerate", newExchangeRate);
        }

        view.getModel().endInit();
        // All of these header fields are refreshed whether or not their slot matched the source
        // currency.
        updateFields(plugin, "feeamount",
                "otherlocalamount", "insurlocalamount",
                "dollarexchangerate",
                "insurexchangerate",
                "feeexchangerate",
                "dealexchangerate",
                "otherexchangerate",
                "othercurr");
    }

    public static void editFeeRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        IFormView view = plugin.getView();

        // A negative freight value is reverted with a tip; here the bracketing entry goes into the
        // view's page cache.
        if (BigDecimalUtil.lessZero(newValue)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("feerate", oldValue);
            view.showTipNotification(ResManager.loadKDString("运费值必须大于等于0", "DeclarationFormControl_8", "imc-sim-service"));
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }

        Object feeMark = view.getModel().getValue("feeMark");
        // With mark "3" the local freight amount follows from the value times the freight rate,
        // e.g. 100 at 7.1 gives 710; no issue recalculation is started from this method.
        if ("3".equals(feeMark)) {
            BigDecimal feeExchangeRate = (BigDecimal) view.getModel().getValue("feeexchangerate");
            view.getModel().setValue("feeamount", newValue.multiply(feeExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

    public static void editOtherRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        IFormView view = plugin.getView();

        // A negative other-charge value is reverted with a tip, bracketed by the page-cache entry.
        if (BigDecimalUtil.lessZero(newValue)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("otherrate", oldValue);
            view.showTipNotification(ResManager.loadKDString("杂费值必须大于等于0", "DeclarationFormControl_9", "imc-sim-service"));
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }


        Object otherMark = view.getModel().getValue("otherMark");
        // With mark "3" the local other-charge amount is the value times the other rate.
        if ("3".equals(otherMark)) {
            BigDecimal otherExchangeRate = (BigDecimal) view.getModel().getValue("otherexchangerate");
            view.getModel().setValue("otherlocalamount", newValue.multiply(otherExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }

    }

    public static void editInsurRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        IFormView view = plugin.getView();

        // A negative insurance value is reverted with a tip, bracketed by the page-cache entry.
        if (BigDecimalUtil.lessZero(newValue)) {
            view.getPageCache().put("not_property_change" + view.getPageId(), "id");
            view.getModel().setValue("insurrate", oldValue);
            view.showTipNotification(ResManager.loadKDString("保费值必须大于等于0", "DeclarationFormControl_10", "imc-sim-service"));
            view.getPageCache().remove("not_property_change" + view.getPageId());
            return;
        }
        Object insurMark = view.getModel().getValue("insurMark");
        // With mark "3" the local insurance amount is the value times the insurance rate, e.g. 20
        // at 7.1 gives 142.
        if ("3".equals(insurMark)) {
            BigDecimal insurExchangeRate = (BigDecimal) view.getModel().getValue("insurexchangerate");
            view.getModel().setValue("insurlocalamount", newValue.multiply(insurExchangeRate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP));
        }
    }

}
