package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 工作台自定义事件处理的基类：页面缓存（值按 URL 编码保存）与向前端自定义控件回传数据。
 * 前端控件的标识由工作台插件先缓存在 "workbenchtype" 下。
 */
public abstract class AbstractBillWorkbenchCustomEvent {

    private static final Log LOG = LogFactory.getLog(AbstractBillWorkbenchCustomEvent.class);
    private static final String UTF_8 = "UTF-8";

    public abstract void customEvent(AbstractFormPlugin plugin, CustomEventArgs args);

    public static void putPageCache(AbstractFormPlugin plugin, String key, String value) {
        plugin.getPageCache().put(key, encodeVal(value));
    }

    public static String getPageCacheVal(AbstractFormPlugin plugin, String key) {
        String value = plugin.getPageCache().get(key);
        try {
            return value == null ? null : URLDecoder.decode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** 页面缓存值的编码，任意文本都能原样解码 */
    public static String encodeVal(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, UTF_8);
        } catch (UnsupportedEncodingException e) {
            throw new KDException(e, e.getMessage());
        }
    }

    /** 向前端控件回传：{eventName, data, success: true} */
    public static void updateCustomControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventName) {
        sendToControl(plugin, data, eventName, true);
    }

    /** 向前端控件回传失败：{eventName, data, success: false} */
    public static void updateCustomControlError(AbstractFormPlugin plugin, Map<String, Object> data, String eventName) {
        sendToControl(plugin, data, eventName, false);
    }

    private static void sendToControl(AbstractFormPlugin plugin, Map<String, Object> data, String eventName, boolean success) {
        String controlKey = getPageCacheVal(plugin, "workbenchtype");
        if (controlKey == null) {
            LOG.warn("workbenchtype is not cached, event " + eventName + " is not sent");
            return;
        }
        Map<String, Object> message = new HashMap<>(4);
        message.put("eventName", eventName);
        message.put("data", data);
        message.put("success", success);
        CustomControl control = plugin.getView().getControl(controlKey);
        control.setData(message);
    }

    /** 把异常信息提示给用户 */
    public static void handleExcepiton(AbstractFormPlugin plugin, Exception e) {
        LOG.error(e.getMessage(), e);
        plugin.getView().showErrorNotification(e.getMessage() == null ? e.toString() : e.getMessage());
    }
}
