/* Stand-in for the platform's custom (HTML) control: the data sent to it is kept on the view. */
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class CustomControl extends Control {

    public void setData(Object data) {
        ((FormView) view).sendCustomData(key, data);
    }
}
