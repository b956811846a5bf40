/*
 * Holds one row of a data table as an array of form items, one per column, together with the row
 * number. The copy constructor builds a separate row by calling each item's own copy constructor,
 * picked by its runtime type. Columns are found by matching an item's viewID, which lets
 * setColumnData route an XML element to the right item and getColumn look one up. getAllData
 * builds a short text summary of the row from each item's data text.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.datatable;

import android.view.View;

import java.util.Arrays;

import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.assessment.formitems.MultiLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadCheckBox;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadLabel;
import uk.co.cyravan.assessoroffline.assessment.formitems.SingleLineTextField;
import uk.co.cyravan.assessoroffline.assessment.formitems.attachments.NomadAttachment;
import uk.co.cyravan.assessoroffline.assessment.formitems.date.NomadDatePicker;
import uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems.MultiChoiceItem;

public class DataTableRow {
    private Integer rowNumber;
    private NomadFormItem[] logList;

    public DataTableRow(Integer rowNumber, NomadFormItem[] logList) {
        this.rowNumber = rowNumber;
        this.logList = logList;
    }

    public DataTableRow(DataTableRow dataTableRow) {
        try {
            this.rowNumber = dataTableRow.rowNumber;
            // The new array has the source's length; an item that matches none of the listed types
            // stays null.
            this.logList = new NomadFormItem[dataTableRow.logList.length];
            NomadFormItem temp;

            for (int x = 0; x < dataTableRow.logList.length; x++) {
                temp = dataTableRow.logList[x];
                // The checks are separate ifs, so an item matching more than one type ends up as
                // the copy made by the last matching check.
                if (temp instanceof SingleLineTextField) {
                    logList[x] = new SingleLineTextField((SingleLineTextField) temp);
                }
                if (temp instanceof NomadLabel) {
                    logList[x] = new NomadLabel((NomadLabel) temp);
                }
                if (temp instanceof NomadCheckBox) {
                    logList[x] = new NomadCheckBox((NomadCheckBox) temp);
                }
                if (temp instanceof MultiLineTextField) {
                    logList[x] = new MultiLineTextField((MultiLineTextField) temp);
                }
                if (temp instanceof NomadAttachment) {
                    logList[x] = new NomadAttachment((NomadAttachment) temp);
                }
                if (temp instanceof NomadDataTable) {
                    logList[x] = new NomadDataTable((NomadDataTable) temp);
                }
                if (temp instanceof NomadDatePicker) {
                    logList[x] = new NomadDatePicker((NomadDatePicker) temp);
                }
                if (temp instanceof MultiChoiceItem) {
                    logList[x] = new MultiChoiceItem((MultiChoiceItem) temp);
                }
            }
        } catch (Exception ex) {
            // Any exception is only printed, and the row stays as far as it was filled.
            System.out.println("Error: " + ex.getMessage());
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Arrays.hashCode relies on each item's own hashCode, which for NomadAttachment includes
        // its view objects.
        result = prime * result + Arrays.hashCode(logList);
        result = prime * result + ((rowNumber == null) ? 0 : rowNumber.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DataTableRow other = (DataTableRow) obj;
        if (!Arrays.equals(logList, other.logList))
            return false;
        if (rowNumber == null) {
            if (other.rowNumber != null)
                return false;
        } else if (!rowNumber.equals(other.rowNumber))
            return false;
        return true;
    }

    public Integer getRowNumber() {
        return rowNumber;
    }

    public void setRowNumber(Integer rowNumber) {
        this.rowNumber = rowNumber;
    }

    public NomadFormItem[] getLogList() {
        return logList;
    }

    public void setLogList(NomadFormItem[] logList) {
        this.logList = logList;
    }

    public void setColumnData(Element data) {
        for (int x = 0; x < logList.length; x++) {
            // The element's ID attribute must parse as an integer; only the first column whose
            // viewID matches it parses and redisplays the data, and none matching leaves the row
            // unchanged.
            if (Integer.parseInt(data.getAttribute("ID")) == logList[x].getViewID()) {
                logList[x].parseDataElement(data);
                logList[x].displayData();
                break;
            }
        }
    }

    public void saveData() {
        for (int x = 0; x < logList.length; x++) {
            logList[x].saveData();
        }
    }

    public NomadFormItem getColumn(Integer ID) {
        NomadFormItem row;
        for (int x = 0; x < logList.length; x++) {
            if (ID.equals(logList[x].getViewID())) {
                row = logList[x];
                return row;
            }
        }
        return null;
    }

    public NomadFormItem returnColumnForDocument(Integer x) {
        // Indexes by array position, not by viewID as getColumn does.
        return logList[x];
    }

    public View getView(Integer x) {
        return logList[x].getView();
    }

    public String getAllData() {
        String result = "";
        Integer counter = 0;
        Integer entries = 0;
        // Only non-empty texts count: the first four are joined with commas and the rest only
        // counted; e.g. texts a, "", b, c, d, e, f give "a, b, c, d + 2 More Entries".
        for (int x = 0; x < logList.length; x++) {
            String temp = logList[x].getDataText();
            if (temp != null && !temp.equals("")) {
                counter++;
                if (counter < 5) {
                    // A separator goes before every non-empty text after the first.
                    if (counter > 1) {
                        result += ", ";
                    }
                    result += temp;
                } else {
                    entries++;
                }
            }
        }
        if (entries > 0) {
            result += " + " + entries + " More Entries";
        }
        // A row with no non-empty text falls back to a fixed message instead of an empty string.
        if (result.equals("") || result.equals(null)) {
            result = "No data currently stored.";
        }
        return result;
    }

    public void setEnabled(Boolean isEnabled) {
        for (int x = 0; x < logList.length; x++) {
            logList[x].enableDisableView(isEnabled);
        }
    }

}
