/* Stand-in for the platform's control: a keyed part of a form, with its click and item listeners. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;

public class Control {

    protected String key;
    protected IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    public List<ClickListener> getClickListeners() {
        return clickListeners;
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }
}
