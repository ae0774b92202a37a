/*
 * Runs row operations on the "sim_original_bill_item" entry of the original bill form: it loads
 * rows from a collection, copies selected rows, adds a blank row, and inserts a discount row under
 * a selected goods row. Rows are told apart by "rowtype". addRow sets 2 and addDiscountRow sets 1,
 * and the copy and discount checks rely on a type "1" row sitting directly below a type "2" row.
 * The add paths call beforeAddRowCheck from the base control first, and most wrap model changes in
 * beginInit/endInit, then refresh the grid with updateView.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.utils.MathUtils;

public class OriginalBillPluginRowControl extends OriginalBillPluginBaseControl {

    /**
     * Fields copied from the goods row into a new discount row by addDiscountRowCopy. num,
     * unitprice, taxamount, amount, tax, taxunitprice, specification and unit are overwritten
     * afterwards, so only the other values carry over.
     */
    public static final List<String> FIELDS = Lists.newArrayList("goodsname", "goodsid", "spbm", "materialtype", "goodssimplename", "specification", "unit",
            "taxrate", "tax", "num", "unitprice", "taxunitprice", "amount", "taxamount","materielfield"
            , "expenseitem");

    /**
     * Appends one entry row per item and copies item i into row index i, so items line up with the
     * new rows when the entry starts empty. The entry and billproperties views are refreshed once,
     * after endInit.
     */
    public static void warpRow(DynamicObjectCollection items, AbstractFormPlugin formPlugin, IFormView view) {
        view.getModel().beginInit();
        for (int i = 0; i < items.size(); i++) {
            view.getModel().createNewEntryRow("sim_original_bill_item");
            DynamicObjectUtil.copyDynamicObject2View(items.get(i), formPlugin, true, i);
        }
        view.getModel().endInit();
        view.updateView("sim_original_bill_item");
        view.updateView("billproperties");
    }

    /**
     * 复制行
     *
     * @param formPlugin
     */
    public static void copyRow(AbstractFormPlugin formPlugin, IFormView view) {
        EntryGrid entryGrid = view.getControl("sim_original_bill_item");
        // rowcount is the current number of entry rows and becomes the first index the copies are
        // written to, so copies go after all existing rows.
        Object rowcount = entryGrid.getEntryData().getData().get("rowcount");
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请先选中一行进行操作", "OriginalBillPluginRowControl_0", "imc-sim-service"));
            return;
        }

        int i = (int) rowcount;
        // Each copy target is i. A row skipped by continue does not advance i, but a row rejected
        // by beforeAddRowCheck still does. Example: with 3 rows, selecting rows 0 (type "2") and 1
        // (type "1") copies them to indexes 3 and 4, and i ends at 5.
        for (int row : rows) {
            Object rowtype = view.getModel().getValue("rowtype", row);
            if ("1".equals(rowtype)) {
                // 在第一行说明前面没有正常行肯定时不允许复制的
                if (row == 0) {
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第[%s]行，折扣行与商品行需要同时复制，不允许单独复制折扣行", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                    continue;
                }
                // 如果有选择数据需要判断
                boolean previousItemRowSelected = false;
                // 判断前一行是否也被选择，这种情况是允许的
                for (int ri : rows) {
                    if (ri == (row - 1)) {
                        Object lastType = view.getModel().getValue("rowtype", row - 1);
                        if ("2".equals(lastType)) {
                            previousItemRowSelected = true;
                        }
                    }
                }
                if (!previousItemRowSelected) {
                    formPlugin.getView().showTipNotification(String.format(ResManager.loadKDString("第[%s]行，折扣行与商品行需要同时复制，不允许单独复制折扣行", "OriginalBillPluginRowControl_1", "imc-sim-service"), row + 1));
                    continue;
                }
            }
            if (beforeAddRowCheck(view, i, 0)) {
                view.getModel().beginInit();
                view.getModel().createNewEntryRow("sim_original_bill_item");
                // Copies are appended at the end, so the selected source indexes still point at
                // the original rows while the loop runs.
                DynamicObjectUtil.copyDynamicObject2View(entryGrid.getEntryData().getDataEntitys()[row], formPlugin, true, i);
                view.getModel().endInit();
                view.updateView("sim_original_bill_item", i);
            }
            i++;
        }
        // Reselects the original rows and passes i - 1, the last target index written or skipped.
        entryGrid.selectRows(rows, i - 1);
    }

    /*  折扣行复制原商品行数据 */
    private static void addDiscountRowCopy(IFormView view, int bzkItemIndex, Integer zkItemIndex, List<String> fields) {
        // Both indexes must be non-negative, and an empty field list is refused with a business
        // exception.
        if (bzkItemIndex < 0 || zkItemIndex < 0) {
            throw new KDBizException(ResManager.loadKDString("行数不能小于0", "OriginalBillPluginRowControl_2", "imc-sim-service"));
        }
        if (CollectionUtils.isEmpty(fields)) {
            throw new KDBizException(ResManager.loadKDString("复制字段不能为空", "OriginalBillPluginRowControl_3", "imc-sim-service"));
        }
        for (String field : fields) {
            view.getModel().setValue(field, view.getModel().getValue(field, bzkItemIndex), zkItemIndex);
        }
        // 对简易发票中的 货物信息进行处理
        DynamicObject taxCode = (DynamicObject) view.getModel().getValue("taxratecodeid", bzkItemIndex);
        DynamicObject goods = (DynamicObject) view.getModel().getValue("goodsid", bzkItemIndex);
        // 使用同行的goodsid 返填相关字段
        if (goods != null) {
            view.getModel().setValue("goodsid", goods.get("id"), zkItemIndex);
            OriginalBillPluginTaxCodeControl.updateRowGoodsId(view, zkItemIndex, goods, "1", "addDiscountRow");
        }

        if (taxCode != null) {
            view.getModel().setValue("taxratecodeid", taxCode.get("id"), zkItemIndex);
            OriginalBillPluginTaxCodeControl.updateRowTaxCode(view, zkItemIndex, taxCode, true);
        }
        // Without a goods or a tax code nothing refills these two fields, so they are copied
        // straight from the goods row.
        if (taxCode == null && goods == null) {
            view.getModel().setValue("goodssimplename", view.getModel().getValue("goodssimplename", bzkItemIndex), zkItemIndex);
            view.getModel().setValue("goodscode", view.getModel().getValue("goodscode", bzkItemIndex), zkItemIndex);
        }
        // goodsname and the policy fields are written after the update calls, so the discount row
        // ends with the goods row's values whatever those calls set.
        view.getModel().setValue("goodsname", view.getModel().getValue("goodsname", bzkItemIndex), zkItemIndex);
        view.getModel().setValue("policylogo", view.getModel().getValue("policylogo", bzkItemIndex), zkItemIndex);
        view.getModel().setValue("policycontants", view.getModel().getValue("policycontants", bzkItemIndex), zkItemIndex);
        // All quantity, price, amount and tax values start at zero, and the spec, unit and ori
        // values are blanked.
        view.getModel().setValue("num", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("unitprice", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("taxamount", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("amount", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("tax", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("taxunitprice", BigDecimal.ZERO, zkItemIndex);
        view.getModel().setValue("specification", "", zkItemIndex);
        view.getModel().setValue("unit", "", zkItemIndex);
        view.getModel().setValue("orinum", "", zkItemIndex);
        view.getModel().setValue("orinum", "", zkItemIndex);
        view.getModel().setValue("oritaxamount", "", zkItemIndex);
    }

    /**
     * 添加空行
     */
    public static void addRow(IFormView view, int i) {
        // createNewEntryRow appends, so callers pass the index the new row gets, the current row
        // count, for rowtype 2 to land on it.
        if (beforeAddRowCheck(view, i, 0)) {
            view.getModel().createNewEntryRow("sim_original_bill_item");
            view.getModel().setValue("rowtype", 2, i);
            if (TaxUtils.isPurchaseInvoice((String) view.getModel().getValue("specialtype"))) {
                // 收购发票明细行默认免税
                updatePurchaseInvoiceItem(view, i, "2");
            }
        }
    }

    /**
     * Sets tax rate 0 and policylogo "1". Only type "2" also writes the exemption text into
     * policycontants. Other types leave it as it is.
     */
    public static void updatePurchaseInvoiceItem(IFormView view, int i, String type) {
        view.getModel().setValue("taxrate", 0, i);
        view.getModel().setValue("policylogo", "1", i);
        if ("2".equals(type)) {
            view.getModel().setValue("policycontants", "免税", i);
        }
    }


    public static void addDiscountRow(AbstractFormPlugin formPlugin, IFormView view) {
        // A non-empty page-cache flag makes the call return without a message.
        if (!StringUtils.isEmpty(formPlugin.getPageCache().get("original_bill_add_row"))) {
            return;
        }
        // billproperties "-1" blocks discount rows.
        if ("-1".equals(view.getModel().getValue("billproperties"))) {
            view.showTipNotification(ResManager.loadKDString("负数发票不能添加折扣行", "OriginalBillPluginRowControl_4", "imc-sim-service"), 3000);
            return;

        }
        EntryGrid grid = formPlugin.getControl("sim_original_bill_item");
        Object rowcount = grid.getEntryData().getData().get("rowcount");
        int i = Integer.parseInt(String.valueOf(rowcount));
        // 没有明细行时不允许新增折扣行
        if (i == 0) {
            view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        if (grid.getSelectRows().length <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一行商品行添加扣行", "OriginalBillPluginRowControl_6", "imc-sim-service"), 3000);
            return;
        }
        // Only the first selected row is used. The discount row goes directly below it at
        // afterRow.
        i = grid.getSelectRows()[0];
        int afterRow = i + 1;
        Object rowtype = view.getModel().getValue("rowtype", i);
        if (!"2".equals(rowtype)) {
            view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
            return;
        }
        // 不允许在赠品行后面添加折扣行
        Boolean gift = (Boolean) view.getModel().getValue("gift", i);
        // The value is unboxed, so a gift row needs a non-null gift flag here.
        if (gift) {
            view.showTipNotification(ResManager.loadKDString("折扣行不跟在赠品行后面", "OriginalBillPluginRowControl_7", "imc-sim-service"), 3000);
            return;
        }
        // 选中行后面已有折扣行时不允许再添加折扣行
        DynamicObjectCollection items = view.getModel().getEntryEntity("sim_original_bill_item");
        // If a row follows the selected one, it must be of type "2". Example: for rows typed [2,
        // 1], selecting row 0 finds type "1" at row 1 and is rejected. The last row is not
        // checked.
        if ((i + 1) < items.getRowCount()) {
            Object rt = view.getModel().getValue("rowtype", i + 1);
            if (!"2".equals(rt)) {
                view.showTipNotification(ResManager.loadKDString("折扣行必须跟在普通商品行后面且每一行普通行后面只能跟一行折扣行", "OriginalBillPluginRowControl_5", "imc-sim-service"), 3000);
                return;
            }
        }
        // afterRow - 1 is the selected row. A null amount passes, and only an amount that is
        // exactly zero is refused.
        BigDecimal amount = (BigDecimal) view.getModel().getValue("amount", afterRow - 1);
        if (amount != null && MathUtils.isZero(amount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行明细金额为0时，不能添加折扣行", "OriginalBillPluginRowControl_8", "imc-sim-service"), afterRow), 3000);
            return;
        }
        if (beforeAddRowCheck(view, afterRow, 1)) {
            view.getModel().beginInit();
            // Inserts at i + 1 and shifts later rows down, then marks the new row as type 1 before
            // filling it from row i.
            view.getModel().createNewEntryRow("sim_original_bill_item", i + 1, null);
            view.getModel().setValue("rowtype", 1, i + 1);
            // 数据处理 ,不包含业务字段
            addDiscountRowCopy(view, i, i + 1, FIELDS);
            view.getModel().endInit();
            view.updateView("sim_original_bill_item", i + 1);
        }

    }
}
