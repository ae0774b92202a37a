/* Stand-in for the platform's label: its text is kept on the view. */
package kd.bos.form.control;

import kd.bos.standin.FormView;

public class Label extends Control {

    public void setText(String text) {
        ((FormView) view).getShown().put(key + ".text", text);
    }
}
