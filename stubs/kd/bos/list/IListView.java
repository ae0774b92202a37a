/* Stand-in for the platform's list view: rows of an entity and the user's selection. */
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
