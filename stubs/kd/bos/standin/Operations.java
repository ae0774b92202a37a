/* Part of the platform stand-in (not a platform API): runs an operation declared in an entity's
 * metadata ("operations": key to plug-in classes). The plug-ins hear onPreparePropertys, onAddValidators
 * (then the validators run; failed entities drop out), beforeExecuteOperationTransaction (cancelable),
 * beginOperationTransaction, the save (with its BOTP write-back) or delete for those keys,
 * endOperationTransaction and afterExecuteOperationTransaction. On a form, beforeDoOperation and
 * afterDoOperation wrap it; a form's delete-row operation ("entryOperations": key to entry) deletes the
 * grid's selected rows unless beforeDoOperation cancels it. */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public final class Operations {

    private Operations() {
    }

    public static boolean declared(String entity, String key) {
        JSONObject operations = Metadata.file(entity).getJSONObject("operations");
        return operations != null && operations.containsKey(key);
    }

    public static OperationResult execute(String key, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (!declared(entity, key)) {
            result.setSuccess(false);
            result.setMessage("operation " + key + " is not declared on " + entity);
            return result;
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        JSONArray classes = Metadata.file(entity).getJSONObject("operations").getJSONArray(key);
        for (Object className : classes == null ? new JSONArray() : classes) {
            AbstractOperationServicePlugIn plugin = Forms.instantiate(String.valueOf(className));
            plugin.initialize(Metadata.type(entity), key, opOption, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));

        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs();
        plugins.forEach(p -> p.onAddValidators(addValidators));
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < dataEntities.length; i++) {
            valid.add(new ExtendedDataEntity(dataEntities[i], i, 0));
        }
        for (AbstractValidator validator : addValidators.getValidators()) {
            validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
            validator.setOperateKey(key);
            validator.setEntityKey(entity);
            validator.setOption(opOption);
            validator.validate();
            if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                result.getValidateResult().getValidateErrors().add(validator.getValidateResult());
                result.setSuccess(false);
                valid.removeAll(validator.getFailed());
            }
        }
        DynamicObject[] objects = valid.stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        if (objects.length == 0 && dataEntities.length > 0) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, objects);
        plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        if (before.isCancel()) {
            result.setSuccess(false);
            return result;
        }
        BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, objects);
        // Unlike the platform, no transaction wraps these steps, so an exception from a plug-in or
        // the store leaves earlier saves in place rather than rolling them back.
        plugins.forEach(p -> p.beginOperationTransaction(begin));
        for (DynamicObject object : objects) {
            // Only the keys "save" and "delete" write to or remove from the store; any other
            // declared key just reports its entities as successful. The platform picks the action
            // by the operation's type in metadata, not by its key.
            if ("save".equals(key)) {
                Botp.writeBack(object);
                Store.save(object);
            } else if ("delete".equals(key)) {
                Store.delete(entity, object.getPkValue());
            }
            result.getSuccessPkIds().add(object.getPkValue());
        }
        EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, objects);
        plugins.forEach(p -> p.endOperationTransaction(end));
        AfterOperationArgs after = new AfterOperationArgs(key, objects);
        plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        return result;
    }

    /** An operation run from a form: on the form's data when its entity declares the operation. */
    public static OperationResult onForm(FormView view, String key, OperateOption option) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        view.fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            OperationResult canceled = new OperationResult();
            canceled.setSuccess(false);
            return canceled;
        }
        JSONObject entryOperations = Metadata.file(view.getEntityId()).getJSONObject("entryOperations");
        if (entryOperations != null && entryOperations.containsKey(key)) {
            String entryKey = entryOperations.getString(key);
            view.getModel().deleteEntryRows(entryKey, ((EntryGrid) view.getControl(entryKey)).getSelectRows());
        }
        OperationResult result;
        if (declared(view.getEntityId(), key)) {
            DynamicObject[] objects = view instanceof ListView ? ((ListView) view).selectedObjects()
                    : new DynamicObject[]{view.getModel().getDataEntity()};
            result = execute(key, view.getEntityId(), objects, option);
        } else {
            result = new OperationResult();
        }
        view.fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, key, result)));
        return result;
    }
}
