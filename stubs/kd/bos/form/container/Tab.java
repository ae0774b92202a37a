/* Stand-in for the platform's tab container: the active tab is kept on the view. */
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class Tab extends Control {

    public void activeTab(String tabKey) {
        ((FormView) view).getShown().put(key + ".activeTab", tabKey);
    }

}
