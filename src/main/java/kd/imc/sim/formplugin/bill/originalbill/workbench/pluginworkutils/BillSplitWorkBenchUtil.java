/*
 * Moves a manually edited split into preview. The page's JSON arguments are cached by
 * BillProcessTabUtil.processnextstep, and its result map, empty when no invoices were sent, is
 * handed to billProcessNext.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;

/**
 * 原始单据工作台手工编辑（拆分）后的单据处理
 */
public class BillSplitWorkBenchUtil {

    /** 下一步：编辑后的发票直接进入预览 */
    public static void processNextStep(AbstractFormPlugin plugin, String args) {
        BillProcessTabCustomEvent.billProcessNext(plugin, BillProcessTabUtil.processnextstep(plugin, JSONObject.parseObject(args)));
    }
}
