/* Stand-in for the platform's toolbar. */
package kd.bos.form.control;

public class Toolbar extends Control {
}
