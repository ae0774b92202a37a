/* Part of the platform stand-in (not a platform API): an open list of an entity's stored rows, filtered
 * by its show parameter, with the user's selection (preset from the parameter's selected rows). */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {

    private final List<Object> selected = new ArrayList<>();

    ListView(ListShowParameter parameter, FormView parent, String entity) {
        super(withFormId(parameter), parent, entity, new DynamicObject(Metadata.type(entity)));
        if (parameter.getSelectedRows() != null) {
            select(parameter.getSelectedRows());
        }
    }

    private static ListShowParameter withFormId(ListShowParameter parameter) {
        if (parameter.getFormId() == null) {
            parameter.setFormId("bos_list");
        }
        return parameter;
    }

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    /** The rows the list shows. */
    public List<DynamicObject> rows() {
        List<QFilter> filters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters();
        return Query.heads(getEntityId(), filters.toArray(new QFilter[0]), null, 0, -1);
    }

    public void select(Object... pks) {
        selected.clear();
        for (Object pk : pks) {
            selected.add(pk);
        }
    }

    DynamicObject[] selectedObjects() {
        List<DynamicObject> objects = new ArrayList<>();
        for (Object pk : selected) {
            DynamicObject object = Store.find(getEntityId(), pk);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects.toArray(new DynamicObject[0]);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /**
     * The platform's list view reloads its rows on refresh, but this body is empty; rows() here
     * reads the store again on each call.
     */
    @Override
    public void refresh() {
    }
}
