/* Stand-in for the platform's button. */
package kd.bos.form.control;

public class Button extends Control {
}
