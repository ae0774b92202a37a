/* Replacement for the outside print service's job: the page that asks, language, export type and the
 * print tasks. */
package kd.bos.print.api;

import java.util.List;
import java.util.Locale;

public class PrintWork {

    private String pageId;
    private Locale printLang;
    private String expType;
    private List<PrintTask> taskList;

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setPrintLang(Locale printLang) {
        this.printLang = printLang;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
