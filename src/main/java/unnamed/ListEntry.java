/*
 * One selectable row for AlertDialogFragment: a label, an optional detail line, and a checked flag
 * that the dialog flips in place. It also carries an int value and an Object payload that
 * AlertDialogFragment never reads. A null label or detail becomes an empty string, which hides
 * that text view.
 */
package unnamed;

import com.altarel.IMP.ui.application.App;

public class ListEntry {

    String label;
    String detail;
    int lines;

    private int value;

    private Object data;

    private boolean checked;

    public ListEntry(int pLabel, boolean pChecked) {

        this(App.getInstance().getResources().getString(pLabel), null, pChecked);
    }

    public ListEntry(String pLabel, String pDetail, boolean pChecked) {

        if(pLabel == null) {
            pLabel = "";
        }

        if(pDetail == null) {
            pDetail = "";
        }

        this.label = pLabel;
        this.detail = pDetail;
        // -1 means no line cap, because only positive values are applied.
        this.lines = -1;
        this.checked = pChecked;

    }

    public ListEntry(String pLabel, boolean pChecked) {
        this(pLabel, null, pChecked);
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setChecked(boolean pChecked) {
        this.checked = pChecked;
    }

    public void setData(Object pData) {
        this.data = pData;
    }

    public int getValue() {
        return this.value;
    }

    public void setValue(int pValue) {
        this.value = pValue;
    }

    public void setLines(int pLines) {
        this.lines = pLines;
    }

    public Object getData() {
        return this.data;
    }
}
