/* Part of the platform stand-in (not a platform API): opens forms and lists from their metadata with
 * the registered plug-ins ("plugins" of the form, "listPlugins" of the listed entity), raising
 * initialize, registerListener, afterCreateNewData or afterLoadData, beforeBindData and afterBindData (a
 * child's custom params come back as JSON types, data objects as field maps, as the client hands them back);
 * and hands a closed child's data (or a dispatched job's feedback) to a close callback. */
package kd.bos.standin;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public final class Forms {

    private Forms() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T instantiate(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    public static FormView open(FormShowParameter parameter, FormView parent) {
        if (parent != null) {
            parameter.setCustomParams(JSON.parseObject(SerializationUtils.toJsonString(parameter.getCustomParams())));
        }
        FormView view;
        boolean loaded = false;
        String pluginsKey = "plugins";
        String metadataId = parameter.getFormId();
        if (parameter instanceof ListShowParameter) {
            metadataId = ((ListShowParameter) parameter).getBillFormId();
            String entity = Metadata.file(metadataId).getString("entity");
            view = new ListView((ListShowParameter) parameter, parent, entity == null ? metadataId : entity);
            pluginsKey = "listPlugins";
        } else {
            String formId = parameter.getFormId();
            DynamicObject data = null;
            if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
                data = Store.find(formId, ((BillShowParameter) parameter).getPkId());
                loaded = data != null;
            }
            if (data == null) {
                data = new DynamicObject(Metadata.type(formId));
            }
            view = new FormView(parameter, parent, formId, data);
        }
        JSONArray plugins = Metadata.file(metadataId).getJSONArray(pluginsKey);
        if (plugins != null) {
            for (Object className : plugins) {
                view.addPlugin(instantiate(String.valueOf(className)));
            }
        }
        EventObject event = new EventObject(view);
        view.fire(AbstractFormPlugin::initialize);
        view.fire(p -> p.registerListener(event));
        if (loaded) {
            view.fire(p -> p.afterLoadData(event));
        } else {
            view.fire(p -> p.afterCreateNewData(event));
        }
        view.fire(p -> p.beforeBindData(event));
        view.fire(p -> p.afterBindData(event));
        return view;
    }

    static void closed(FormView child, FormView parent) {
        CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
        if (callBack != null) {
            callBack(callBack, parent, child, child.getReturnData());
        }
    }

    /** Raises a close callback on its plug-in (or on the parent's plug-ins of its class name). */
    public static void callBack(CloseCallBack callBack, FormView parent, Object source, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(source, callBack.getActionId(), data);
        Object target = callBack.getPlugin();
        if (target instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) target).closedCallBack(event);
            return;
        }
        parent.fire(p -> {
            if (p.getClass().getName().equals(target)) {
                p.closedCallBack(event);
            }
        });
    }
}
