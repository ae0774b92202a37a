/* Stand-in for the platform's message box answers, with the button value used to name buttons. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2), OK(1), None(0);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
