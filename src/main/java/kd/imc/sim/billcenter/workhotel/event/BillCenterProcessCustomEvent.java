/*
 * Handles the custom control events on the hotel invoicing process page, choosing each case by
 * event name and ignoring any other name. One event caches the control's arguments and opens the
 * buyer title list. The other validates the selected bill lines, totals their amount and tax,
 * caches the submitted JSON as bills and switches to the preview tab. Results go back to the
 * control through updateCustomControl or updateCustomControlError, keyed by the event name.
 */
package kd.imc.sim.billcenter.workhotel.event;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.container.Tab;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessDTO;
import kd.imc.sim.billcenter.workhotel.dto.BillCenterHotelProcessItemDTO;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 账单中心-酒店开票 处理页：选择购方抬头，确认开票信息进入预览页
 */
public class BillCenterProcessCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin formPlugin, CustomEventArgs e) {
        String param = e.getEventArgs();
        switch (e.getEventName()) {
            case "process/openTitlePage":
                // 关闭抬头列表时与所选抬头合并回传
                putPageCache(formPlugin, "process/openTitlePage", StringUtils.isBlank(param) ? "{}" : param);
                // The list page uses the same string as its callback id as the cache key written
                // just above.
                ViewUtil.openListPage(formPlugin, null, "sim_scan_invoice", "process/openTitlePage");
                break;
            case "process/nextStep":
                nextStep(formPlugin, param);
                break;
            default:
                break;
        }
    }

    /**
     * 开票信息（发票类型、购方、设备、账号与选中的明细行）缓存为 bills，预览页按它下推开票
     */
    private void nextStep(AbstractFormPlugin formPlugin, String param) {
        // Blank arguments give null instead of a parse call, so the check below covers both
        // missing JSON and a bill with no items.
        BillCenterHotelProcessDTO process = StringUtils.isBlank(param) ? null : JSONObject.parseObject(param, BillCenterHotelProcessDTO.class);
        if (process == null || process.getItems() == null || process.getItems().isEmpty()) {
            formPlugin.getView().showTipNotification(ResManager.loadKDString("请选择需要开票的账单明细。", "BillCenterProcessCustomEvent_0", "imc-sim-service"));
            // Sends an error back to the control under this event name, with no data.
            updateCustomControlError(formPlugin, null, "process/nextStep");
            return;
        }
        // Sums over every selected item, so each item needs a non-null totalamount and tax, since
        // BigDecimal.add rejects null. Example: totals of 100.00 and 50.50 with taxes of 6.00 and
        // 3.03 give 150.50 and 9.03.
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (BillCenterHotelProcessItemDTO item : process.getItems()) {
            totalAmount = totalAmount.add(item.getTotalamount());
            totalTax = totalTax.add(item.getTax());
        }
        // The cached bills keep the submitted JSON without the computed totals, which go only to
        // the control.
        putPageCache(formPlugin, "bills", param);
        JSONObject data = JSONObject.parseObject(param);
        data.put("totalamount", totalAmount);
        data.put("totaltax", totalTax);
        ((Tab) formPlugin.getView().getControl("tabap")).activeTab("preview");
        updateCustomControl(formPlugin, data, "process/nextStep");
    }
}
