/* Part of the platform stand-in (not a platform API): the data model of an open form. Entry fields are
 * found through the entry that declares them; setValue raises propertyChanged unless between beginInit
 * and endInit, and only when the value changes. */
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;

/**
 * Keeps one form's data object and a current-row index per entry, creating, inserting and deleting
 * entry rows in place. getValue and setValue find a field's row through the entry that declares
 * it, taking the current row when no row is given. setValue fires propertyChanged on the view only
 * outside beginInit/endInit and only when the stored value differs. For a head field the change is
 * reported as row 0.
 */
public class FormModel implements IDataModel {

    private final FormView view;
    private DynamicObject data;
    private int initDepth;
    private final Map<String, Integer> currentRows = new HashMap<>();

    FormModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    /** The entry declaring a field, or null for a head field; "id" with a row index is the (first) entry row's id. */
    private String entryOf(String key, int row) {
        for (DynamicProperty property : data.getDynamicObjectType().getProperties()) {
            if (row >= 0 && "id".equalsIgnoreCase(key) && property instanceof EntryProp) {
                return property.getName();
            }
        }
        if (data.getDynamicObjectType().getProperty(key) != null) {
            return null;
        }
        String path = FilterEval.expand(data.getDynamicObjectType(), key);
        int dot = path.lastIndexOf('.');
        return dot < 0 ? null : path.substring(0, dot);
    }

    private DynamicObject target(String key, int row) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row < 0 ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject target = target(key, row);
        return target == null ? null : target.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key, row);
        int index = entry == null ? -1 : (row < 0 ? getEntryCurrentRowIndex(entry) : row);
        DynamicObject target = target(key, index);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + index + " in " + entry + " for " + key);
        }
        Object old = target.get(key);
        target.set(key, value);
        Object now = target.get(key);
        if (initDepth == 0 && !Values.same(old, now)) {
            DynamicProperty property = target.getDynamicObjectType().getProperty(key);
            if (property == null) {
                property = new DynamicProperty(key, null, null);
            }
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[]{new ChangeData(Math.max(index, 0), target, old, now)});
            view.firePropertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return data.getDynamicObjectType();
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicProperty property = data.getDynamicObjectType().getProperty(entryKey);
        if (property == null) {
            String path = FilterEval.expand(data.getDynamicObjectType(), entryKey);
            if (!path.equals(entryKey)) {
                String parent = path.substring(0, path.lastIndexOf('.'));
                DynamicObject parentRow = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
                return parentRow == null ? new DynamicObjectCollection() : parentRow.getDynamicObjectCollection(entryKey);
            }
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.addNew();
        int row = rows.size() - 1;
        currentRows.put(entryKey, row);
        return row;
    }

    @Override
    public int createNewEntryRow(String entryKey, int row, DynamicObject rowData) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject newRow = rowData == null ? new DynamicObject(rows.getDynamicObjectType()) : rowData;
        int index = row < 0 || row > rows.size() ? rows.size() : row;
        rows.add(index, newRow);
        currentRows.put(entryKey, index);
        return index;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return createNewEntryRow(entryKey, row, null);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
        currentRows.put(entryKey, Math.min(getEntryCurrentRowIndex(entryKey), rows.size() - 1));
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entryKey, sorted[i]);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.put(entryKey, -1);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int getFilterEntryRowCount(String entryKey) {
        return getEntryRowCount(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        if (row == null) {
            return getEntryEntity(entryKey).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void updateCache() {
    }

}
