/* Stand-in for the platform's message types. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip
}
