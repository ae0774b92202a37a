/* Part of the platform stand-in (not a platform API): bill conversion (BOTP) by the rules in the metadata.
 * A source entity's "convert": {ruleId: {"target": entity, "plugins": [...], "entries": {"targetEntry":
 * "sourceEntry"}, "fields": {"targetField" or "targetEntry.field": "sourcePath" or "sourceEntry.field"}}}
 * makes one target per selected source bill and one target row per source row, each with its flat source
 * rows as "ConvertSource", and links each target row to its source row; a source "path - path" maps the
 * difference of two decimal fields, and a quoted 'text' a constant. A target entity's "writeback":
 * {sourceEntity: {"plugins": [...], "fields": {"sourceField" or "sourceEntry.field": "targetEntry.field"
 * or "-targetEntry.field"}}} adds (or with "-" subtracts), when a linked target is saved by its save
 * operation, what each target row's field grew by since the last save, and saves the source bills. */
package kd.bos.standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;

public final class Botp {

    /** Store table of links: id = target row id; sentity, sbillid, sentry, sid = its source row. */
    private static final String LINK = "botp_link";

    private Botp() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        JSONObject rule = rule(source, target, args.getRuleId());
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        List<AbstractConvertPlugIn> plugins = plugins(rule);
        plugins.forEach(p -> p.setContext(Metadata.type(target), option));
        JSONObject fields = object(rule, "fields");
        JSONObject entries = object(rule, "entries");
        List<String> srcFields = new ArrayList<>();
        srcFields.add("id");
        entries.values().forEach(e -> srcFields.add(e + ".id"));
        fields.values().forEach(f -> srcFields.add(String.valueOf(f)));
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs(srcFields);
        plugins.forEach(p -> p.afterBuildQueryParemeter(query));
        Map<String, DynamicProperty> fldProperties = new LinkedHashMap<>();
        srcFields.forEach(f -> fldProperties.put(f, new DynamicProperty(f, null, null)));

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        int index = 0;
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject bill = Store.find(source, selected.getPrimaryKeyValue());
            if (bill == null) {
                continue;
            }
            DynamicObject head = new DynamicObject(Metadata.type(target));
            map(fields, head, "", bill, null, "");
            List<DynamicObject> headSources = new ArrayList<>();
            for (Map.Entry<String, Object> entry : entries.entrySet()) {
                String srcEntry = String.valueOf(entry.getValue());
                for (DynamicObject srcRow : bill.getDynamicObjectCollection(srcEntry)) {
                    DynamicObject row = head.getDynamicObjectCollection(entry.getKey()).addNew();
                    row.set("id", Store.newId());
                    map(fields, row, entry.getKey() + ".", bill, srcRow, srcEntry + ".");
                    DynamicObject flat = flat(srcFields, bill, srcRow, srcEntry + ".");
                    headSources.add(flat);
                    set.AddExtendedDataEntities(entry.getKey(), extended(row, index, Collections.singletonList(flat)));
                    DynamicObject link = new DynamicObject(Metadata.type(LINK));
                    link.set("id", row.getPkValue());
                    link.set("sentity", source);
                    link.set("sbillid", bill.getPkValue());
                    link.set("sentry", srcEntry);
                    link.set("sid", srcRow.getPkValue());
                    Store.save(link);
                }
            }
            if (entries.isEmpty()) {
                headSources.add(flat(srcFields, bill, null, ""));
            }
            set.AddExtendedDataEntities(target, extended(head, index++, headSources));
        }
        // These arguments are built empty, so plug-ins see no target data in afterFieldMapping,
        // whereas the platform's event carries the converted target bills.
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs();
        plugins.forEach(p -> p.afterFieldMapping(mapped));
        AfterConvertEventArgs converted = new AfterConvertEventArgs(set, fldProperties);
        plugins.forEach(p -> p.afterConvert(converted));
        List<DynamicObject> targets = new ArrayList<>();
        for (ExtendedDataEntity head : converted.getTargetExtDataEntitySet().FindByEntityKey(target)) {
            targets.add(head.getDataEntity());
        }
        return new ConvertOperationResult(targets.toArray(new DynamicObject[0]));
    }

    private static JSONObject rule(String source, String target, String ruleId) {
        JSONObject rules = object(Metadata.file(source), "convert");
        for (String id : rules.keySet()) {
            JSONObject rule = rules.getJSONObject(id);
            if ((ruleId == null || ruleId.equals(id)) && target.equals(rule.getString("target"))) {
                return rule;
            }
        }
        throw new IllegalStateException("no conversion rule " + ruleId + " from " + source + " to " + target);
    }

    /** Sets the fields of the rule under a target prefix ("" for the head) from the source bill or row. */
    private static void map(JSONObject fields, DynamicObject to, String toPrefix, DynamicObject bill,
                            DynamicObject srcRow, String srcPrefix) {
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey().startsWith(toPrefix) ? field.getKey().substring(toPrefix.length()) : ".";
            if (name.indexOf('.') < 0) {
                to.set(name, value(bill, srcRow, srcPrefix, String.valueOf(field.getValue())));
            }
        }
    }

    private static Object value(DynamicObject bill, DynamicObject srcRow, String srcPrefix, String path) {
        if (path.startsWith("'")) {
            return path.substring(1, path.length() - 1);
        }
        int minus = path.indexOf(" - ");
        if (minus > 0) {
            return Values.toDecimal(value(bill, srcRow, srcPrefix, path.substring(0, minus)))
                    .subtract(Values.toDecimal(value(bill, srcRow, srcPrefix, path.substring(minus + 3))));
        }
        return srcRow != null && path.startsWith(srcPrefix) ? srcRow.get(path.substring(srcPrefix.length())) : bill.get(path);
    }

    /** A source row as the conversion's query reads it: one value per source path. */
    private static DynamicObject flat(List<String> srcFields, DynamicObject bill, DynamicObject srcRow, String srcPrefix) {
        DynamicObject flat = new DynamicObject(new DynamicObjectType(bill.getDynamicObjectType().getName()));
        srcFields.forEach(f -> flat.set(f, value(bill, srcRow, srcPrefix, f)));
        return flat;
    }

    private static List<ExtendedDataEntity> extended(DynamicObject dataEntity, int index, List<DynamicObject> sources) {
        ExtendedDataEntity extended = new ExtendedDataEntity(dataEntity, index, 0);
        extended.putValue("ConvertSource", sources);
        return Collections.singletonList(extended);
    }

    /** Before a target is saved by its save operation: the write-back of its linked rows. */
    public static void writeBack(DynamicObject target) {
        String entity = target.getDynamicObjectType().getName();
        JSONObject rules = object(Metadata.file(entity), "writeback");
        DynamicObject old = rules.isEmpty() ? null : Store.find(entity, target.getPkValue());
        for (String source : rules.keySet()) {
            JSONObject rule = rules.getJSONObject(source);
            Map<DynamicObject, String> rows = new LinkedHashMap<>();
            Map<DynamicObject, DynamicObject> links = new LinkedHashMap<>();
            for (DynamicProperty property : target.getDynamicObjectType().getProperties()) {
                if (property instanceof EntryProp) {
                    for (DynamicObject row : target.getDynamicObjectCollection(property.getName())) {
                        DynamicObject link = Store.find(LINK, row.getPkValue());
                        if (link != null && source.equals(link.getString("sentity"))) {
                            rows.put(row, property.getName());
                            links.put(row, link);
                        }
                    }
                }
            }
            if (rows.isEmpty()) {
                continue;
            }
            List<AbstractWriteBackPlugIn> plugins = plugins(rule);
            MainEntityType srcType = Metadata.type(source);
            JSONObject fields = object(rule, "fields");
            BeforeReadSourceBillEventArgs read = new BeforeReadSourceBillEventArgs(srcType, new ArrayList<>(fields.keySet()));
            plugins.forEach(p -> p.beforeReadSourceBill(read));
            Map<Object, DynamicObject> bills = new LinkedHashMap<>();
            links.values().forEach(l -> bills.computeIfAbsent(l.get("sbillid"), pk -> Store.find(source, pk)));
            plugins.forEach(p -> p.afterReadSourceBill(new AfterReadSourceBillEventArgs()));
            for (Map.Entry<DynamicObject, String> entry : rows.entrySet()) {
                DynamicObject row = entry.getKey();
                DynamicObject link = links.get(row);
                DynamicObject bill = bills.get(link.get("sbillid"));
                if (bill == null) {
                    continue;
                }
                String srcEntry = link.getString("sentry");
                DynamicObject srcRow = bill.getDynamicObjectCollection(srcEntry).stream()
                        .filter(r -> Values.same(r.getPkValue(), link.get("sid"))).findFirst().orElse(null);
                plugins.forEach(p -> p.afterCalcWriteValue(new AfterCalcWriteValueEventArgs()));
                plugins.forEach(p -> p.afterExcessCheck(new AfterExcessCheckEventArgs()));
                for (Map.Entry<String, Object> field : fields.entrySet()) {
                    String expression = String.valueOf(field.getValue());
                    String prefix = entry.getValue() + ".";
                    String targetField = expression.startsWith("-") ? expression.substring(1) : expression;
                    if (!targetField.startsWith(prefix)) {
                        continue;
                    }
                    String name = targetField.substring(prefix.length());
                    BigDecimal delta = row.getBigDecimal(name).subtract(oldValue(old, entry.getValue(), row.getPkValue(), name));
                    boolean onRow = field.getKey().startsWith(srcEntry + ".");
                    DynamicObject to = onRow ? srcRow : bill;
                    String toName = onRow ? field.getKey().substring(srcEntry.length() + 1) : field.getKey();
                    if (to != null) {
                        to.set(toName, to.getBigDecimal(toName).add(expression.startsWith("-") ? delta.negate() : delta));
                    }
                }
                plugins.forEach(p -> p.afterCommitAmount(new AfterCommitAmountEventArgs()));
                if (srcRow != null) {
                    plugins.forEach(p -> p.beforeCloseRow(new BeforeCloseRowEventArgs()));
                    AfterCloseRowEventArgs closed = new AfterCloseRowEventArgs(srcRow.getDynamicObjectType(), srcRow);
                    plugins.forEach(p -> p.afterCloseRow(closed));
                }
            }
            DynamicObject[] sources = bills.values().stream().filter(Objects::nonNull).toArray(DynamicObject[]::new);
            BeforeSaveSourceBillEventArgs save = new BeforeSaveSourceBillEventArgs(srcType, sources);
            plugins.forEach(p -> p.beforeSaveSourceBill(save));
            for (DynamicObject bill : sources) {
                Store.save(bill);
            }
        }
    }

    private static BigDecimal oldValue(DynamicObject old, String entryKey, Object rowPk, String name) {
        if (old != null) {
            for (DynamicObject row : old.getDynamicObjectCollection(entryKey)) {
                if (Values.same(row.getPkValue(), rowPk)) {
                    return row.getBigDecimal(name);
                }
            }
        }
        return BigDecimal.ZERO;
    }

    private static <T> List<T> plugins(JSONObject rule) {
        List<T> plugins = new ArrayList<>();
        JSONArray classes = rule.getJSONArray("plugins");
        for (Object className : classes == null ? new JSONArray() : classes) {
            plugins.add(Forms.instantiate(String.valueOf(className)));
        }
        return plugins;
    }

    private static JSONObject object(JSONObject node, String key) {
        JSONObject value = node.getJSONObject(key);
        return value == null ? new JSONObject() : value;
    }
}
