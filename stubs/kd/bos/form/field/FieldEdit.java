/* Stand-in for the platform's field editor: its must-input flag is kept on the view. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.standin.FormView;

public class FieldEdit extends Control {

    public void setMustInput(boolean mustInput) {
        ((FormView) view).setMustInput(key, mustInput);
    }
}
