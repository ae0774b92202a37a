/* Stand-in for the platform's entry grid: selected rows, row-click listeners and the rows it shows. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows = rows.clone();
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(key));
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }
}
