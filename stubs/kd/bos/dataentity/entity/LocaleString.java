/* Stand-in for the platform's localized text. */
package kd.bos.dataentity.entity;

public class LocaleString {

    private final String text;

    public LocaleString() {
        this("");
    }

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
