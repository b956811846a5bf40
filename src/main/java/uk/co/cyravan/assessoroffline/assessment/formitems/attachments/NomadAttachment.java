/*
 * Renders an attachment field as an inflated row showing a title, a count of attached files and an
 * add button, and keeps the attachments as a list of AttachmentInfo entries. Saved attachments
 * come in as an XML Data element through parseDataElement before the view is built, so the counter
 * starts at the parsed count. The add button opens AttachmentFormItemFragment with this item as
 * its callback, which can then call createNewAttachment or deleteRow. Each list change refreshes
 * the counter, and getDataAsXML writes the list back as Data/Items/Item elements with Name, ID and
 * Extension children.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;

public class NomadAttachment extends NomadFormItem {
    /**
     * Shows the number of attachments; changeCounter writes to it, so it must be set by setUpView
     * before any list change.
     */
    private TextView counterView;
    private boolean isEnabled = true;
    private RelativeLayout addButton;
    private RelativeLayout layout;
    /**
     * Holds every attachment of this field, in the order they were parsed or added.
     */
    private LinkedList<AttachmentInfo> AttachmentList = new LinkedList<>();
    /**
     * ID, name and extension keep the values of the last parsed Item or of setData, apart from the
     * list.
     */
    private String ID;
    private String name;
    private String extension;

    //For new attachment
    public NomadAttachment(Integer fieldID, Integer sectionID, Integer formID, String text, Integer viewID, Context activityContext, Integer row) {
        // A new attachment field has no publish option, so -1 is passed up.
        super(fieldID, sectionID, formID, text, viewID, activityContext, -1);
        this.row = row;
        setUpView();
    }

    //For existing attachments
    public NomadAttachment(Integer fieldID, Integer sectionID, Integer formID, String text, Integer viewID, Context activityContext, Element data, Integer publishOptionID) {
        super(fieldID, sectionID, formID, text, viewID, activityContext, publishOptionID);
        // Parsing runs before setUpView so that the counter shown at build time already reflects
        // the saved attachments.
        parseDataElement(data);
        setUpView();
    }

    public NomadAttachment(NomadAttachment nomadAttachment) {
        super(nomadAttachment.fieldID, nomadAttachment.sectionID, nomadAttachment.formID, nomadAttachment.text, nomadAttachment.viewID, nomadAttachment.activityContext, nomadAttachment.publishOptionID);
        // The view objects are shared by reference with the source, so both items point at the
        // same counter, layout and button.
        this.counterView = nomadAttachment.counterView;
        this.layout = nomadAttachment.layout;
        this.addButton = nomadAttachment.addButton;
        isEnabled = nomadAttachment.isEnabled;
        // Each AttachmentInfo is copied, so editing the copy's list does not touch the source's
        // list.
        for (int i = 0; i < nomadAttachment.AttachmentList.size(); i++) {
            AttachmentList.add(new AttachmentInfo(nomadAttachment.AttachmentList.get(i)));
        }
        this.name = nomadAttachment.name;
        this.extension = nomadAttachment.extension;
        this.ID = nomadAttachment.ID;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // View objects take part, so two items with equal data but separate views hash
        // differently; 1231 and 1237 are the values Boolean.hashCode uses.
        result = prime * result + ((AttachmentList == null) ? 0 : AttachmentList.hashCode());
        result = prime * result + ((ID == null) ? 0 : ID.hashCode());
        result = prime * result + ((addButton == null) ? 0 : addButton.hashCode());
        result = prime * result + ((counterView == null) ? 0 : counterView.hashCode());
        result = prime * result + ((extension == null) ? 0 : extension.hashCode());
        result = prime * result + (isEnabled ? 1231 : 1237);
        result = prime * result + ((layout == null) ? 0 : layout.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        Log.i("","//// Comparing NomadAttachment!");
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        NomadAttachment other = (NomadAttachment) obj;
        // Like hashCode, equality also compares the view objects, so a copy made by the copy
        // constructor matches only because it shares them.
        if (AttachmentList == null) {
            if (other.AttachmentList != null)
                return false;
        } else if (!AttachmentList.equals(other.AttachmentList))
            return false;
        if (ID == null) {
            if (other.ID != null)
                return false;
        } else if (!ID.equals(other.ID))
            return false;
        if (addButton == null) {
            if (other.addButton != null)
                return false;
        } else if (!addButton.equals(other.addButton))
            return false;
        if (counterView == null) {
            if (other.counterView != null)
                return false;
        } else if (!counterView.equals(other.counterView))
            return false;
        if (extension == null) {
            if (other.extension != null)
                return false;
        } else if (!extension.equals(other.extension))
            return false;
        if (layout == null) {
            if (other.layout != null)
                return false;
        } else if (!layout.equals(other.layout))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public Boolean getEnabled() {
        return isEnabled;
    }

    @SuppressLint("InflateParams")
    public void setUpView() {
        LayoutInflater li = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; the caller attaches the view returned by getView.
        layout = (RelativeLayout) li.inflate(R.layout.nomad_attachment_field, null);

        //Title View
        TextView fieldTitleView = (TextView) layout.findViewById(R.id.fieldTitleView);
        fieldTitleView.setText(text);

        //Initialise Counter TextView
        counterView = (TextView) layout.findViewById(R.id.attachmentCounter);
        // Must follow the counterView assignment above, since changeCounter writes to that view.
        changeCounter();

        //Initialise Add Button Relative Layout
        addButton = (RelativeLayout) layout.findViewById(R.id.newAttachmentButton);
        // The button takes this field's viewID as its id, which keeps it distinct from other
        // fields' buttons.
        addButton.setId(viewID);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loadAttachmentFragment();
            }
        });

    }

    public View getView() {
        return layout;
    }

    @SuppressLint("Recycle")
    public void loadAttachmentFragment() {
        FragmentActivity activity = (FragmentActivity) activityContext;
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Any fragment under this tag is removed in the same transaction, but the dialog itself is
        // shown under another tag.
        Fragment prev = fm.findFragmentByTag("attachmentFormFragment");
        ft.remove(prev);
        AttachmentFormItemFragment instanceDialog = AttachmentFormItemFragment.newInstance(fieldID, row, viewID, text);
        instanceDialog.setCallback(this);
        instanceDialog.show(fm, "tableSessionFragment");
    }

    @Override
    public String getDataText() {
        // No attachments yields null, so callers treat the field as empty; e.g. 1 gives "An
        // Attachment", 3 gives "3 Attachments".
        if (AttachmentList.size() == 0) {
            return null;
        } else if (AttachmentList.size() == 1) {
            return "An Attachment";
        } else {
            return "" + AttachmentList.size() + " Attachments";
        }

    }

    public void parseDataElement(Element data) {
        if (data != null) {
            // getElementsByTagName searches all descendants, so Item elements are found under the
            // Items wrapper that getDataAsXML writes.
            NodeList node = data.getElementsByTagName("Item");
            if (node.getLength() > 0) {
                // DataID is read only when at least one Item exists.
                DataID = Integer.parseInt(data.getAttribute("DataID"));
                for (int x = 0; x < node.getLength(); x++) {
                    Element el = (Element) node.item(x);
                    NodeList node2 = el.getElementsByTagName("ID");
                    // Each Item needs ID, Name and Extension children; the first of each is used.
                    this.ID = node2.item(0).getTextContent();
                    this.name = el.getElementsByTagName("Name").item(0).getTextContent();
                    this.extension = el.getElementsByTagName("Extension").item(0).getTextContent();
                    AttachmentInfo AI = new AttachmentInfo(name, extension, ID);
                    AttachmentList.add(AI);
                }
            }
        }
    }

    public LinkedList<AttachmentInfo> getRowList() {
        return AttachmentList;
    }

    public void wipeData() {
        ID = null;
        name = null;
        extension = null;
    }

    public void saveData() {

    }

    public void setData(String[] x) {
        ID = x[0];
        name = x[1];
        extension = x[2];
    }

    public String[] getData() {
        String[] data = {ID, name, extension};
        return data;
    }

    //Methods for deleting/amending Attachment Rows
    public String getName(Integer ID) {
        String name;
        Iterator<AttachmentInfo> it = AttachmentList.iterator();
        while (it.hasNext()) {
            AttachmentInfo temp = it.next();
            // Stored IDs are strings, so each one is parsed to an integer for the match; the first
            // match wins, and a miss returns the text "No Data Found" instead of null.
            if (ID.equals(Integer.parseInt(temp.getID()))) {
                name = temp.getName();
                return name;
            }
        }
        return "No Data Found";
    }

    public AttachmentInfo attachInfo(Integer ID) {
        AttachmentInfo temp;
        Iterator<AttachmentInfo> it = AttachmentList.iterator();
        while (it.hasNext()) {
            temp = it.next();
            // The Integer argument unboxes here, so this is a numeric comparison; a miss returns
            // null.
            if (ID == Integer.parseInt(temp.getID())) {
                return temp;
            }
        }
        return null;
    }

    public void deleteRow(Integer attachID) {
        Iterator<AttachmentInfo> it = AttachmentList.iterator();
        while (it.hasNext()) {
            // The argument is turned into a string and compared with the stored ID; only the first
            // match is removed, and the counter is refreshed right after.
            if (String.valueOf(attachID).equals(it.next().getID())) {
                it.remove();
                changeCounter();
                break;
            }
        }
    }

    public void changeCounter() {
        counterView.setText("" + AttachmentList.size());
    }

    public void createNewAttachment(String name, String ext, Integer id) {
        AttachmentInfo af = new AttachmentInfo(name, ext, id.toString());
        AttachmentList.add(af);
        changeCounter();
    }

    public Element getDataAsXML(Document doc) {
        // Produces Data containing one Items element with one Item per attachment, the same shape
        // parseDataElement reads.
        Element rootElement = doc.createElement("Data");
        Element Items = doc.createElement("Items");
        rootElement.appendChild(Items);
        Iterator<AttachmentInfo> it = AttachmentList.iterator();
        while (it.hasNext()) {
            AttachmentInfo temp = it.next();
            Element Item = doc.createElement("Item");
            Items.appendChild(Item);
            Element Name = doc.createElement("Name");
            Name.setTextContent(temp.getName());
            Item.appendChild(Name);
            Element ID = doc.createElement("ID");
            ID.setTextContent(temp.getID());
            Item.appendChild(ID);
            Element Extension = doc.createElement("Extension");
            Extension.setTextContent(temp.getExtension());
            Item.appendChild(Extension);
        }
        return rootElement;
    }

    public void enableDisableView(boolean enabled) {
        // Only the flag changes; the views are not touched here.
        this.isEnabled = enabled;
    }

    public void displayData() {
        changeCounter();
    }

    public boolean isValid() {
        return true;
    }

    public void checkIfMandatory() {

    }

    public void checkMinLength(Integer MinLength) {

    }

    public void checkMaxLength(Integer MaxLength) {

    }

    public void checkLength(Integer MinLength, Integer MaxLength) {

    }

    public void openInfoFragment(Integer ID, Integer fieldID, Integer row, Integer column) {
        FragmentActivity activity = (FragmentActivity) activityContext;
        FragmentManager fm = activity.getSupportFragmentManager();
        AttachmentInfoFragment attFrag = AttachmentInfoFragment.newInstance(ID, fieldID, row, column);
        attFrag.setCallback(this);
        attFrag.show(fm, "Information");

    }
}
