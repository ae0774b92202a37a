/* Part of the platform stand-in (not a platform API): an open form. It raises the plug-in events and
 * keeps what a user would see: notifications, messages, confirms, forms it opened, custom-control data,
 * visible/enable/must-input flags, URLs, tabs and labels. */
package kd.bos.standin;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Records what an open form would show so that tests can read it back, instead of drawing
 * anything. Plug-ins receive events through fire, on a copy of the list, so a plug-in may add
 * plug-ins meanwhile. Controls are made on first getControl: the class comes from the form's
 * "controls" metadata, or else from the field type. An entry gives EntryGrid, a field with a
 * referenced entity gives BasedataEdit, and any other field gives TextEdit. Confirms stack newest
 * first. Closing a child removes it from its parent's children before Forms.closed is told.
 */
public class FormView implements IFormView {

    private static final AtomicLong PAGES = new AtomicLong();
    private static final Map<String, String> CONTROL_CLASSES = new LinkedHashMap<>();

    static {
        for (String name : new String[]{"kd.bos.form.container.Tab", "kd.bos.form.control.Label",
                "kd.bos.form.control.CustomControl", "kd.bos.form.control.Toolbar", "kd.bos.form.control.Button",
                "kd.bos.form.control.EntryGrid", "kd.bos.form.field.TextEdit", "kd.bos.form.field.BasedataEdit",
                "kd.bos.form.control.Control"}) {
            CONTROL_CLASSES.put(name.substring(name.lastIndexOf('.') + 1), name);
        }
    }

    private final FormShowParameter parameter;
    private final FormView parent;
    private final String entityId;
    private final String pageId;
    private final FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final PageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();

    private final List<String> notifications = new ArrayList<>();
    private final List<String> messages = new ArrayList<>();
    private final Deque<Object[]> confirms = new ArrayDeque<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, List<Object>> customData = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enable = new LinkedHashMap<>();
    private final Map<String, Boolean> mustInput = new LinkedHashMap<>();
    private final List<String> urls = new ArrayList<>();
    private final Map<String, Object> shown = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    FormView(FormShowParameter parameter, FormView parent, String entityId, DynamicObject data) {
        this.parameter = parameter;
        this.parent = parent;
        this.entityId = entityId;
        this.pageId = parameter.getPageId() != null ? parameter.getPageId() : "page" + PAGES.incrementAndGet();
        parameter.setPageId(pageId);
        this.model = new FormModel(this, data);
    }

    void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    void firePropertyChanged(PropertyChangedArgs args) {
        fire(plugin -> plugin.propertyChanged(args));
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    private Control createControl(String key) {
        JSONObject declared = Metadata.file(getFormId()).getJSONObject("controls");
        String className = declared == null ? null : declared.getString(key);
        if (className == null) {
            DynamicProperty property = findProperty(model.getDataEntityType(), key);
            if (property instanceof EntryProp) {
                className = "EntryGrid";
            } else if (property != null) {
                className = property.getRefEntity() != null ? "BasedataEdit" : "TextEdit";
            }
        }
        try {
            String name = className == null ? "kd.bos.form.control.Control" : CONTROL_CLASSES.getOrDefault(className, className);
            Control control = (Control) Class.forName(name).getDeclaredConstructor().newInstance();
            control.setKey(key);
            control.setView(this);
            return control;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create control " + key + " of " + className, e);
        }
    }

    private static DynamicProperty findProperty(DynamicObjectType type, String key) {
        DynamicProperty property = type.getProperty(key);
        for (DynamicProperty entry : type.getProperties()) {
            if (property == null && entry instanceof EntryProp) {
                property = findProperty(((EntryProp) entry).getDynamicCollectionItemPropertyType(), key);
            }
        }
        return property;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    @Override
    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    /**
     * The duration is ignored: the tip is recorded like one with no time given.
     */
    @Override
    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, int milliseconds) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add(detail == null || detail.isEmpty() ? message : message + " | " + detail);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirms.push(new Object[]{message, listener});
    }

    /**
     * The detail, confirm type and button names are dropped; only the message and callback are
     * kept, unlike the platform's dialog, which shows them.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, options, listener);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        children.add(Forms.open(parameter, this));
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void showLoading(LocaleString text) {
        shown.put("loading", String.valueOf(text));
    }

    @Override
    public void hideLoading() {
        shown.remove("loading");
    }

    @Override
    public void setVisible(Boolean flag, String... keys) {
        for (String key : keys) {
            visible.put(key, flag);
        }
    }

    @Override
    public void setEnable(Boolean flag, String... keys) {
        for (String key : keys) {
            enable.put(key, flag);
        }
    }

    @Override
    public void setEnable(Boolean flag, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, flag);
        }
    }

    /**
     * Empty here: there is no page to refresh, whereas the platform's updateView pushes model
     * values to the client.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        return Operations.onForm(this, operateKey, option);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (parent != null) {
            parent.children.remove(this);
            Forms.closed(this, parent);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    public void sendCustomData(String key, Object data) {
        customData.computeIfAbsent(key, k -> new ArrayList<>()).add(data);
    }

    public void setMustInput(String key, boolean flag) {
        mustInput.put(key, flag);
    }

    public Map<String, Object> getShown() {
        return shown;
    }

    public List<String> getNotifications() {
        return notifications;
    }

    public List<String> getMessages() {
        return messages;
    }

    public Deque<Object[]> getConfirms() {
        return confirms;
    }

    public List<FormView> getChildren() {
        return children;
    }

    public Map<String, List<Object>> getCustomData() {
        return customData;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }

    public Map<String, Boolean> getEnable() {
        return enable;
    }

    public Map<String, Boolean> getMustInput() {
        return mustInput;
    }

    public List<String> getUrls() {
        return urls;
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Page cache of a view: the plug-ins and the view share it. */
    static class PageCache implements IPageCache {

        private final Map<String, String> values = new LinkedHashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }

        @Override
        public void put(Map<String, String> all) {
            values.putAll(all);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return values;
        }
    }
}
