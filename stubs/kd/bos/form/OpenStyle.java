/* Stand-in for the platform's open style of a form. */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType = ShowType.MainNewTabPage;

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
