/*
 * Shows a message on the plugin's view, as an error notification only for type "error" and as a
 * tip for any other type, null included.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 原始单界面提示
 */
public class OriginalBillCheckUtil {

    /** type 为 error 时错误提示，否则普通提示 */
    public static void msgTips(AbstractFormPlugin plugin, String type, String msg) {
        if ("error".equals(type)) {
            plugin.getView().showErrorNotification(msg);
        } else {
            plugin.getView().showTipNotification(msg);
        }
    }
}
