/* Part of the platform stand-in (not a platform API): lets the example, the tests and a person act as
 * the user of the forms. Actions go to the active view: the last form opened and not yet closed. An
 * exception an action raises is shown on the view, as the platform shows it to the user. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.template.orgctrl.service.PrintTemplateServiceFactory;
import kd.imc.bdm.lqpt.LqptServer;
import frontsystem.FrontSystemServer;
import mq.MessageQueue;

public class Driver {

    private FormView root;
    private RuntimeException lastError;

    /** Logs in as a user of an org: the request context of what follows. */
    public static Driver login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
        return new Driver();
    }

    /** Empties the stand-in store (a fresh database), the print templates and jobs, the message queues, the tax
     * platform and the front system's bills. */
    public static void resetStore() {
        Store.clear();
        PrintTemplateServiceFactory.getService().clear();
        BosPrintServiceHelper.clear();
        MessageQueue.clear();
        LqptServer.clear();
        FrontSystemServer.clear();
    }

    public Driver open(String formId) {
        return open(formId, null);
    }

    public Driver open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        if (customParams != null) {
            parameter.setCustomParams(JSON.parseObject(JSON.toJSONString(customParams)));
        }
        return show(parameter);
    }

    public Driver openPk(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        return show(parameter);
    }

    public Driver openList(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        return show(parameter);
    }

    private Driver show(FormShowParameter parameter) {
        return act(() -> root = Forms.open(parameter, null));
    }

    /** The active view: the deepest child still open. */
    public FormView view() {
        FormView view = root;
        while (view != null && !view.getChildren().isEmpty()) {
            view = view.getChildren().get(view.getChildren().size() - 1);
        }
        return view;
    }

    public RuntimeException lastError() {
        return lastError;
    }

    public Object get(String key) {
        return view().getModel().getValue(key);
    }

    public Object get(String key, int row) {
        return view().getModel().getValue(key, row);
    }

    public Driver set(String key, Object value) {
        return act(() -> view().getModel().setValue(key, value));
    }

    public Driver set(String key, Object value, int row) {
        return act(() -> view().getModel().setValue(key, value, row));
    }

    public Driver newEntryRow(String entryKey) {
        return act(() -> view().getModel().createNewEntryRow(entryKey));
    }

    public Driver click(String key) {
        Control control = view().getControl(key);
        return act(() -> {
            for (ClickListener listener : new ArrayList<>(control.getClickListeners())) {
                listener.click(new EventObject(control));
            }
        });
    }

    /** Clicks a toolbar item: the toolbars' item listeners hear it; an item bound to an operation (the
     * form's "items" metadata) then runs it. */
    public Driver itemClick(String itemKey) {
        FormView view = view();
        String operationKey = Metadata.file(view.getFormId()).getJSONObject("items") == null ? null
                : Metadata.file(view.getFormId()).getJSONObject("items").getString(itemKey);
        return act(() -> {
            for (Control control : new ArrayList<>(view.getControls().values())) {
                for (ItemClickListener listener : new ArrayList<>(control.getItemClickListeners())) {
                    listener.itemClick(new ItemClickEvent(control, itemKey, operationKey));
                }
            }
            if (operationKey != null) {
                view.invokeOperation(operationKey);
            }
        });
    }

    public Driver customEvent(String key, String eventName, String eventArgs) {
        FormView view = view();
        Control control = view.getControl(key);
        return act(() -> view.fire(p -> p.customEvent(new CustomEventArgs(control, key, eventName, eventArgs))));
    }

    public Driver selectEntryRows(String entryKey, int... rows) {
        EntryGrid grid = view().getControl(entryKey);
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
        return this;
    }

    /** Clicks an entry row: it becomes the current row and the grid's row-click listeners hear it. */
    public Driver clickEntryRow(String entryKey, int row) {
        EntryGrid grid = view().getControl(entryKey);
        grid.selectRows(row);
        view().getModel().setEntryCurrentRowIndex(entryKey, row);
        return act(() -> {
            for (RowClickEventListener listener : new ArrayList<>(grid.getRowClickListeners())) {
                listener.entryRowClick(new RowClickEvent(grid, row));
            }
        });
    }

    /** Opens a base-data field's selection: the filters its before-F7 listeners set. */
    public List<QFilter> f7(String key) {
        BasedataEdit edit = view().getControl(key);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, -1);
        act(() -> {
            for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
                listener.beforeF7Select(event);
            }
        });
        return event.getCustomQFilters();
    }

    public Driver selectListRows(Object... pks) {
        ((ListView) view()).select(pks);
        return this;
    }

    /** Answers the newest confirm of the active view. */
    public Driver answer(MessageBoxResult result) {
        FormView view = view();
        Object[] confirm = view.getConfirms().pop();
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(view, listener.getCallBackId(), result);
        return act(() -> {
            if (listener.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(event);
            } else {
                view.fire(p -> p.confirmCallBack(event));
            }
        });
    }

    /** Closes the active dialog, handing the data to its parent's close callback. A list hands its
     * selection when no data is given. */
    public Driver closeDialog(Object data) {
        FormView view = view();
        return act(() -> {
            Object returned = data == null && view instanceof ListView ? ((ListView) view).getSelectedRows() : data;
            view.returnDataToParent(returned);
            view.close();
        });
    }

    /** Runs an operation of the active form, as its toolbar would. */
    public OperationResult operate(String operationKey) {
        OperationResult[] result = new OperationResult[1];
        act(() -> result[0] = view().invokeOperation(operationKey, OperateOption.create()));
        return result[0];
    }

    public static OperationResult runOperation(String operationKey, String entity, DynamicObject... objects) {
        return OperationServiceHelper.executeOperate(operationKey, entity, objects, OperateOption.create());
    }

    /** Pushes source bills to target bills by the source's conversion rule to the target (the rule with
     * that id when ruleId is given), with the convert variables: the targets, not yet saved. */
    public static DynamicObject[] push(String source, String target, String ruleId, Map<String, String> variables,
                                       Object... pks) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(source);
        args.setTargetEntityNumber(target);
        args.setRuleId(ruleId);
        if (variables != null) {
            args.setCustomParams(variables);
        }
        for (Object pk : pks) {
            args.getSelectedRows().add(new ListSelectedRow(pk));
        }
        return ConvertServiceHelper.push(args).getTargetDataObjects();
    }

    /** Runs a background task now, as the logged-in user, with the job parameters: its custom feedback. */
    public static Map<String, Object> dispatch(String taskClassName, Map<String, Object> params) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(taskClassName);
        job.setParams(params);
        return JobForm.run(job);
    }

    private Driver act(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException e) {
            lastError = e;
            FormView view = view();
            if (view != null) {
                view.showMessage(e.getClass().getSimpleName() + ": " + e.getMessage());
            } else {
                throw e;
            }
        }
        return this;
    }

    /** What the active view shows, as text. */
    public String print() {
        return describe(view(), "");
    }

    private static String describe(FormView view, String indent) {
        if (view == null) {
            return indent + "(no form)\n";
        }
        StringBuilder text = new StringBuilder();
        text.append(indent).append("form ").append(view.getFormId()).append(" [").append(view.getPageId()).append("]\n");
        line(text, indent, "must input", view.getMustInput());
        line(text, indent, "visible", view.getVisible());
        line(text, indent, "enable", view.getEnable());
        line(text, indent, "notifications", view.getNotifications());
        line(text, indent, "messages", view.getMessages());
        List<String> confirms = new ArrayList<>();
        view.getConfirms().forEach(c -> confirms.add(String.valueOf(c[0])));
        line(text, indent, "confirms", confirms);
        for (Map.Entry<String, List<Object>> data : view.getCustomData().entrySet()) {
            line(text, indent, "custom " + data.getKey(), JSON.toJSONString(data.getValue()));
        }
        line(text, indent, "urls", view.getUrls());
        line(text, indent, "shown", view.getShown());
        if (view instanceof ListView) {
            List<Object> pks = new ArrayList<>();
            ((ListView) view).rows().forEach(r -> pks.add(r.getPkValue()));
            line(text, indent, "rows", pks);
        }
        for (FormView child : view.getChildren()) {
            text.append(indent).append("  opened ").append(child.getFormId()).append(' ')
                    .append(child.getFormShowParameter().getCustomParams()).append('\n');
            text.append(describe(child, indent + "    "));
        }
        return text.toString();
    }

    private static void line(StringBuilder text, String indent, String name, Object value) {
        if (value instanceof Map && ((Map<?, ?>) value).isEmpty() || value instanceof List && ((List<?>) value).isEmpty()) {
            return;
        }
        text.append(indent).append("  ").append(name).append(": ").append(value).append('\n');
    }
}
