/* Stand-in for the platform's text editor. */
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
