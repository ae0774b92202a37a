/*
 * Wraps the platform's form-opening calls for plugins. Every dialog and list overload builds a
 * FormShowParameter, with lists built by listParameter. Each then ends in show, which applies the
 * caption, the show type and a CloseCallBack carrying the plugin and actionId, then asks the
 * plugin's view to display the form. Confirm boxes instead register a ConfirmCallBackListener with
 * callBackId. The plugin tells results apart only by the actionId or callBackId it passed, so
 * these ids should differ between actions it must distinguish.
 */
package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.CustomControl;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 从插件打开对话框、列表与确认框，关闭或确认时回调该插件（actionId / callBackId）
 */
public class ViewUtil {

    /** 把数据发给自定义控件 */
    public static void bindDataToHtml(AbstractFormPlugin plugin, Map<String, Object> data, String controlKey) {
        // controlKey must name a custom control on the plugin's view.
        CustomControl control = plugin.getView().getControl(controlKey);
        control.setData(data);
    }

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> params, String formId, String actionId) {
        // Opens with no caption in a modal window; params may be null.
        openDialog(plugin, null, params, formId, actionId, false);
    }

    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId,
                                  String actionId) {
        openDialog(plugin, caption, params, formId, actionId, false);
    }

    /**
     * 以模态对话框打开表单，newTab 时改为在主页面新页签打开
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> params, String formId,
                                  String actionId, boolean newTab) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        // Null params leave the parameter's custom params untouched instead of setting null.
        if (params != null) {
            parameter.setCustomParams(params);
        }
        show(plugin, parameter, caption, actionId, newTab ? ShowType.MainNewTabPage : ShowType.Modal);
    }

    /** 单选查找列表 */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId) {
        // Defaults are lookup mode, single select, no preselected rows, modal and no caption.
        openListPage(plugin, filter, formId, actionId, true, false, null);
    }

    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId, String caption) {
        // Uses the same defaults as the four-argument form, plus a caption that is ignored when
        // blank.
        show(plugin, listParameter(filter, formId, true, false, null), caption, actionId, ShowType.Modal);
    }

    /**
     * @param selectedRows 默认选中的行主键
     */
    public static void openListPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId,
                                    boolean lookUp, boolean multiSelect, String[] selectedRows) {
        show(plugin, listParameter(filter, formId, lookUp, multiSelect, selectedRows), null, actionId, ShowType.Modal);
    }

    /** 在主页面打开（非查找）列表 */
    public static void openListPageByMainPage(AbstractFormPlugin plugin, QFilter filter, String formId, String actionId,
                                              ShowType showType) {
        // Always opens non-lookup and multi-select; the caller picks the show type, such as a new
        // main-page tab.
        show(plugin, listParameter(filter, formId, false, true, null), null, actionId, showType);
    }

    private static ListShowParameter listParameter(QFilter filter, String formId, boolean lookUp, boolean multiSelect,
                                                   String[] selectedRows) {
        // multiSelect is fixed when the list parameter is created. lookUp and selectedRows are set
        // afterwards, and selectedRows may be null.
        ListShowParameter parameter = ShowFormHelper.createShowListForm(formId, multiSelect);
        parameter.setLookUp(lookUp);
        parameter.setSelectedRows(selectedRows);
        // Without a filter the list keeps its default filter parameter.
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        return parameter;
    }

    private static void show(AbstractFormPlugin plugin, FormShowParameter parameter, String caption, String actionId,
                             ShowType showType) {
        // A blank caption keeps the form's own title.
        if (StringUtils.isNotBlank(caption)) {
            parameter.setCaption(caption);
        }
        parameter.getOpenStyle().setShowType(showType);
        // This callback routes the closed form's result back to the plugin under actionId, so it
        // is set before showForm.
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(parameter);
    }

    /** 是/否确认框 */
    public static void openNormalConfirm(AbstractFormPlugin plugin, String message, String callBackId) {
        // Uses the standard Yes/No labels; the answer reaches the plugin with callBackId.
        plugin.getView().showConfirm(message, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBackId, plugin));
    }

    /** 确认框，按钮文字为 cancelText（取消）与 yesText（确认） */
    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText,
                                   String yesText) {
        // Delegates with an empty detail text.
        openConfirm(callBackId, message, plugin, cancelText, yesText, "");
    }

    public static void openConfirm(String callBackId, String message, AbstractFormPlugin plugin, String cancelText,
                                   String yesText, String detail) {
        // Labels are keyed by MessageBoxResult values, so cancelText and yesText replace the
        // captions of the Cancel and Yes results.
        Map<Integer, String> buttonNames = new HashMap<>(2);
        buttonNames.put(MessageBoxResult.Cancel.getValue(), cancelText);
        buttonNames.put(MessageBoxResult.Yes.getValue(), yesText);
        plugin.getView().showConfirm(message, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, plugin), buttonNames);
    }
}
