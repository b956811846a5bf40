/*
 * Builds one multiple-choice form field from an XML definition element and keeps the user's
 * choices in an ordered map from item key to a selected flag. setUpView reads the Type attribute
 * of the Properties element and every Item element, puts each key into the map as unselected, and
 * creates one of four controls: a dropdown spinner, a checkbox list, a radio group, or a button
 * that opens a list box dialog. Control listeners write to the map or to the dropdown's selected
 * key and then call validate to refresh the validation icon. parseDataElement restores saved
 * choices into both the map and the controls, so setUpView must already have run, as both
 * data-taking constructors ensure. saveData copies control state back into the map, and
 * getDataAsXML and getDataText read it.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadValidationView;
import uk.co.cyravan.assessoroffline.assessment.formlog.MultiFieldDataItem;

public class MultiChoiceItem extends NomadFormItem {

    /**
     * The four control kinds that the Type attribute chooses between; setUpView, parseDataElement,
     * enableDisableView and checkIfMandatory switch on these names, while saveData tests the
     * literals 1, 2 and 3 and sends every other type down the list box branch.
     */
    private static final int CONTROL_MULTIPLE_CHOICE_DROPDOWN = 1;
    private static final int CONTROL_MULTIPLE_CHOICE_CHECKBOX = 2;
    private static final int CONTROL_MULTIPLE_CHOICE_RADIO = 3;
    private static final int CONTROL_MULTIPLE_CHOICE_LISTBOX = 4;
    /**
     * Field definition element; setUpView searches it for the Properties, Items and Item elements.
     */
    private Element el;
    private RelativeLayout layout;
    /**
     * Filled only for the list box type, one entry per Item, all unselected at first; the same
     * list is handed to the dialog fragment, and saveData and checkIfMandatory read its selection
     * flags.
     */
    private ArrayList<MultiChoiceListItem> listitems = new ArrayList<MultiChoiceListItem>();
    private Button showButton;
    private Spinner spinner;
    /**
     * Stays null until setUpView finds a Properties element and parses its Type attribute.
     */
    private Integer type;
    /**
     * Key of the chosen dropdown entry, set by the spinner listener or by parseDataElement;
     * saveData marks this key as the only true entry in data.
     */
    private String spinnerData;
    /**
     * Starts true and is changed only by enableDisableView; validate hides the icon while it is
     * false.
     */
    private Boolean isEnabled = true;
    /**
     * Check boxes and radio buttons in Item order; each view's tag holds its item key, which is
     * how parseDataElement, saveData and the radio listener match views to keys.
     */
    private List<CheckBox> CBList = new LinkedList<CheckBox>();
    private List<RadioButton> RBList = new LinkedList<RadioButton>();
    /**
     * Insertion order follows the Item elements, and setData and getData depend on that order as
     * array positions. Items that share a key collapse into one entry, so with two Items valued A
     * and one valued B, data holds two entries while three controls are built.
     */
    private LinkedHashMap<String, Boolean> data = new LinkedHashMap<String, Boolean>();
    protected NomadValidationView validationImageView;
    private TextView displayText;
    private DropDownArrayAdapter dataAdapter;
    /**
     * Dropdown entries, with the placeholder at index 0, so an entry's index here is also its
     * spinner position.
     */
    private List<MultiFieldDataItem> dataList;

    /**
     * Passes -1 as the publish option and reads no saved data, so every item starts unselected;
     * row is assigned before setUpView and is later handed to the list box dialog.
     */
    public MultiChoiceItem(Integer FieldID, Integer SectionID, Integer FormID, String Text, Integer ViewID, Context activityContext, int row, Element Ele) {
        super(FieldID, SectionID, FormID, Text, ViewID, activityContext, -1);
        this.row = row;
        el = Ele;
        setUpView();
    }

    /**
     * setUpView must come before parseDataElement, because parsing switches on type and looks up
     * dataList, CBList, RBList and listitems, which only setUpView creates.
     */
    public MultiChoiceItem(Integer fieldID, Integer SectionID, Integer formID, String Text, Integer ViewID, Context activityContext, Element dataEle, Element Ele, int row, Integer publishOptionID) {
        super(fieldID, SectionID, formID, Text, ViewID, activityContext, publishOptionID);
        el = Ele;
        this.row = row;
        setUpView();
        parseDataElement(dataEle);
    }

    /**
     * Builds new MultiChoiceListItem objects and a new map with the same entries, but shares the
     * source's layout, views, adapter, dataList, CBList and RBList. The listeners on those shared
     * views belong to the source, so checking a box in them updates the source's map and not this
     * copy's.
     */
    public MultiChoiceItem(MultiChoiceItem field) {
        super(field.fieldID, field.sectionID, field.formID, field.text, field.viewID, field.activityContext, field.publishOptionID);
        this.el = field.el;
        this.row = field.row;
        for (int i = 0; i < field.listitems.size(); i++) {
            this.listitems.add(new MultiChoiceListItem(field.listitems.get(i)));
        }
        this.spinner = field.spinner;
        this.layout = field.layout;
        this.showButton = field.showButton;
        this.type = field.type;
        this.spinnerData = field.spinnerData;
        this.isEnabled = field.isEnabled;
        this.validationImageView = field.validationImageView;
        this.displayText = field.displayText;
        this.dataAdapter = field.dataAdapter;
        this.CBList = field.CBList;
        this.RBList = field.RBList;
        for (Entry<String, Boolean> entry : field.data.entrySet()) {
            this.data.put(entry.getKey(), entry.getValue());
        }
        this.dataList = field.dataList;
    }

    /**
     * Combines the superclass hash with every field using the multiplier 31, treating each null
     * field as 0; the view fields take part through their own hashCode.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result
                + ((CBList == null) ? 0 : CBList.hashCode());
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        result = prime * result
                + ((dataAdapter == null) ? 0 : dataAdapter.hashCode());
        result = prime * result
                + ((displayText == null) ? 0 : displayText.hashCode());
        result = prime * result
                + ((dataList == null) ? 0 : dataList.hashCode());
        result = prime * result + ((el == null) ? 0 : el.hashCode());
        result = prime * result
                + ((isEnabled == null) ? 0 : isEnabled.hashCode());
        result = prime * result + ((layout == null) ? 0 : layout.hashCode());
        result = prime * result
                + ((listitems == null) ? 0 : listitems.hashCode());
        result = prime * result + ((RBList == null) ? 0 : RBList.hashCode());
        result = prime * result
                + ((showButton == null) ? 0 : showButton.hashCode());
        result = prime * result + ((spinner == null) ? 0 : spinner.hashCode());
        result = prime * result
                + ((spinnerData == null) ? 0 : spinnerData.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime
                * result
                + ((validationImageView == null) ? 0 : validationImageView
                .hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        Log.i("", "//// Comparing MultiChoiceItem!");
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // Different subclasses never compare equal, even if every field matches.
        if (getClass() != obj.getClass()) {
            return false;
        }
        MultiChoiceItem other = (MultiChoiceItem) obj;
        // When this item holds the DONOTDISPLAY key, the other item is compared as if it held that
        // key and a DONOTDISPLAY spinnerData. The other object itself is left unchanged.
        LinkedHashMap<String, Boolean> otherData = other.data;
        String otherSpinnerData = other.spinnerData;
        if (this.data.containsKey("DONOTDISPLAY")) {
            otherData = new LinkedHashMap<String, Boolean>(other.data);
            otherData.put("DONOTDISPLAY", true);
            otherSpinnerData = "DONOTDISPLAY";
        }
        // The view lists, adapter, layout and views are compared with their own equals, so two
        // items match on these fields when they hold the same view objects, as an item and its
        // copy do.
        if (CBList == null) {
            if (other.CBList != null) {
                return false;
            }
        } else if (!CBList.equals(other.CBList)) {
            return false;
        }
        if (data == null) {
            if (otherData != null) {
                return false;
            }
        } else if (!data.equals(otherData)) {
            return false;
        }
        if (dataAdapter == null) {
            if (other.dataAdapter != null) {
                return false;
            }
        } else if (!dataAdapter.equals(other.dataAdapter)) {
            return false;
        }
        if (displayText == null) {
            if (other.displayText != null) {
                return false;
            }
        } else if (!displayText.equals(other.displayText)) {
            return false;
        }
        if (dataList == null) {
            if (other.dataList != null) {
                return false;
            }
        } else if (!dataList.equals(other.dataList)) {
            return false;
        }
        if (el == null) {
            if (other.el != null) {
                return false;
            }
        } else if (!el.equals(other.el)) {
            return false;
        }
        if (layout == null) {
            if (other.layout != null) {
                return false;
            }
        } else if (!layout.equals(other.layout)) {
            return false;
        }
        if (listitems == null) {
            if (other.listitems != null) {
                return false;
            }
        } else if (!listitems.equals(other.listitems)) {
            return false;
        }
        if (RBList == null) {
            if (other.RBList != null) {
                return false;
            }
        } else if (!RBList.equals(other.RBList)) {
            return false;
        }
        if (showButton == null) {
            if (other.showButton != null) {
                return false;
            }
        } else if (!showButton.equals(other.showButton)) {
            return false;
        }
        if (spinner == null) {
            if (other.spinner != null) {
                return false;
            }
        } else if (!spinner.equals(other.spinner)) {
            return false;
        }
        // Uses otherSpinnerData from above; for example, when this map holds DONOTDISPLAY and the
        // other item's spinnerData is "X", the test passes only if this spinnerData is
        // "DONOTDISPLAY".
        if (spinnerData == null) {
            if (otherSpinnerData != null) {
                return false;
            }
        } else if (!spinnerData.equals(otherSpinnerData)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        if (validationImageView == null) {
            if (other.validationImageView != null) {
                return false;
            }
        } else if (!validationImageView.equals(other.validationImageView)) {
            return false;
        }
        return true;
    }

    public Boolean isEnabled() {
        return isEnabled;
    }

    @SuppressLint("InflateParams")
    public void setUpView() {
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layout = (RelativeLayout) inflater.inflate(R.layout.nomad_multi_choice_field,
                null);

        TextView fieldTitle = (TextView) layout.findViewById(R.id.fieldTitleView);
        fieldTitle.setText(text);

        ImageView validationImage = (ImageView) layout.findViewById(R.id.validationImageView);
        validationImageView = new NomadValidationView(validationImage, activityContext, this);


        // getElementsByTagName searches all descendants, so an Item anywhere below el counts, not
        // only one inside Items.
        NodeList properties = el.getElementsByTagName("Properties");
        NodeList itemsHolder = null;
        NodeList items = null;
        if (properties != null && properties.getLength() > 0) {
            itemsHolder = el.getElementsByTagName("Items");
            // Integer.parseInt throws NumberFormatException when Type is missing or not a number.
            type = Integer.parseInt(((Element) properties.item(0)).getAttribute("Type"));
        }

        if (itemsHolder != null && itemsHolder.getLength() > 0) {
            items = el.getElementsByTagName("Item");
        }

        for (int l = 0; l < items.getLength(); l++) {
            Element temp = (Element) items.item(l);
            String tempValue = temp.getAttribute("Value");
            // DOM getAttribute returns an empty string for an absent attribute, so the empty check
            // is what makes the item text act as the key.
            if (tempValue == null || tempValue.equals("")) {
                tempValue = temp.getTextContent();
            }
            // Every key starts unselected; the controls built below begin unchecked to match.
            data.put(tempValue, false);
        }

        LinearLayout multiChoiceFieldHolder = (LinearLayout) layout.findViewById(R.id.multiChoiceFieldHolder);
        // A type value outside 1 to 4 adds no control to the holder.
        switch (type) {
            case CONTROL_MULTIPLE_CHOICE_DROPDOWN:
                multiChoiceFieldHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                multiChoiceFieldHolder.addView(CreateDropDownList(items));
                break;
            case CONTROL_MULTIPLE_CHOICE_CHECKBOX:
                multiChoiceFieldHolder.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                multiChoiceFieldHolder.addView(CreateCheckboxList(items));
                break;
            case CONTROL_MULTIPLE_CHOICE_RADIO:
                multiChoiceFieldHolder.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.LEFT);
                multiChoiceFieldHolder.addView(CreateRadioGroup(items));
                break;
            case CONTROL_MULTIPLE_CHOICE_LISTBOX:
                // Only the list box button is right-aligned; the other three controls are
                // left-aligned.
                multiChoiceFieldHolder.setGravity(Gravity.CENTER_VERTICAL
                        | Gravity.RIGHT);
                multiChoiceFieldHolder.addView(createListBox(items, text));
                break;
        }
    }

    public View getView() {

        // Validates before handing out the layout, so the icon reflects the current state each
        // time the view is fetched.
        validate();

        validationImageView.getView();
        return layout;
    }

    /**
     * Builds a 40 dp high spinner whose first entry is a placeholder, followed by one entry per
     * Item whose key is its Value attribute or, if that is empty, its text.
     */
    public View CreateDropDownList(NodeList Items) {
        spinner = new Spinner(activityContext);

        spinner.setBackgroundResource(R.drawable.section_background);

        spinner.setId(viewID);

        dataList = new LinkedList<MultiFieldDataItem>();

        // Placeholder entry shown until the user picks an item
        dataList.add(new MultiFieldDataItem("DONOTDISPLAY", "Select an item:"));

        // Items follow the placeholder, so Item i sits at spinner position i + 1.
        for (int i = 0; i < Items.getLength(); i++) {
            Element ele = (Element) Items.item(i);
            String key = ele.getAttribute("Value");
            String item = ele.getTextContent();
            if (key == null || key.equals("")) {
                key = item;
            }
            dataList.add(new MultiFieldDataItem(key, item));
        }
        dataAdapter = new DropDownArrayAdapter(activityContext,
                R.layout.drop_down_row, R.id.drop_down_title, dataList);
        dataAdapter.setDropDownViewResource(R.layout.drop_down_row);
        spinner.setAdapter(dataAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                // The choice is stored only in spinnerData; data is not touched until saveData
                // runs.
                if (!dataList.get(pos).value.equalsIgnoreCase("Select an item.")) {
                    spinnerData = dataList.get(pos).key;
                    validate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                validate();
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(40));
        spinner.setLayoutParams(params);
        return spinner;
    }

    /**
     * Builds a vertical list of check boxes, one per Item, each tagged with its key. Each listener
     * writes the box's current state into data under that key and revalidates, so data follows the
     * boxes without waiting for saveData.
     */
    private View CreateCheckboxList(NodeList Items) {
        LinearLayout checkBoxHolder = new LinearLayout(activityContext);
        checkBoxHolder.setOrientation(LinearLayout.VERTICAL);
        checkBoxHolder.setId(viewID);
        for (int i = 0; i < Items.getLength(); i++) {
            Element itemEle = (Element) Items.item(i);
            String item = itemEle.getTextContent();
            String key = itemEle.getAttribute("Value");
            if (key == null || key.equals("")) {
                key = item;
            }
            Log.i("CreateCheckboxList", "item:" + item);
            Log.i("CreateCheckboxList", "key:" + key);
            final CheckBox checkBox = new CheckBox(activityContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(3, 3, 3, 3);
            checkBox.setLayoutParams(params);
            checkBox.setButtonDrawable(R.drawable.ignite_checkbox);
            float scale = activityContext.getResources().getDisplayMetrics().density;
            // Adds 10 dp, rounded to pixels, to the left padding; at density 2.0 this is (int)
            // (20.0 + 0.5) = 20 px. Top padding is the compound top padding plus 5 px.
            checkBox.setPadding(checkBox.getPaddingLeft() + (int) (10.0f * scale + 0.5f), checkBox.getCompoundPaddingTop() + 5, checkBox.getCompoundPaddingRight(), checkBox.getPaddingBottom());
            CBList.add(checkBox);
            checkBox.setText(item);
            checkBox.setTag(key);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    // Reads the captured check box rather than the listener arguments; both give
                    // the same state.
                    if (checkBox.isChecked()) {
                        data.put((String) checkBox.getTag(), true);
                    } else {
                        data.put((String) checkBox.getTag(), false);
                    }
                    validate();
                }
            });
            checkBoxHolder.addView(checkBox);
        }
        return checkBoxHolder;
    }

    /**
     * Builds a radio group with one button per Item, each tagged with its key. Selection is kept
     * exclusive by matching tags in the listener, and data is updated only later by saveData.
     */
    private View CreateRadioGroup(NodeList Items) {
        RadioGroup radioGroup = new RadioGroup(activityContext);
        radioGroup.setId(viewID);
        for (int i = 0; i < Items.getLength(); i++) {
            Element itemEle = (Element) Items.item(i);
            String item = itemEle.getTextContent();
            String key = itemEle.getAttribute("Value");
            if (key == null || key.equals("")) {
                key = item;
            }
            Log.i("RadioGroup", "item:" + item);
            Log.i("RadioGroup", "key:" + key);
            MultiFieldDataItem multiFieldDataItem = new MultiFieldDataItem(key, item);
            RadioButton radioButton = new RadioButton(activityContext);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(3, 3, 3, 3);
            radioButton.setLayoutParams(params);
            radioButton.setText(multiFieldDataItem.value);
            radioButton.setButtonDrawable(R.drawable.ignite_radiobutton);
            radioButton.setTag(key);
            RBList.add(radioButton);
            float scale = activityContext.getResources().getDisplayMetrics().density;
            // Same 10 dp left padding as the check boxes, with 7 px added to the compound top
            // padding.
            radioButton.setPadding(radioButton.getPaddingLeft() + (int) (10.0f * scale + 0.5f), radioButton.getCompoundPaddingTop() + 7, radioButton.getCompoundPaddingRight(), radioButton.getPaddingBottom());
            radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                    // When a button becomes checked, every button with the same tag is checked and
                    // all others are unchecked. Unchecking fires their listeners with false, which
                    // do nothing, so this does not recurse; validate runs once for each button in
                    // RBList.
                    if (arg1) {
                        for (int i = 0; i < RBList.size(); i++) {
                            if (RBList.get(i).getTag().equals(arg0.getTag())) {
                                RBList.get(i).setChecked(true);
                            } else {
                                RBList.get(i).setChecked(false);
                            }
                            validate();
                        }
                    }
                }
            });
            radioGroup.addView(radioButton);
        }
        return radioGroup;
    }


    /**
     * Fills listitems with one unselected entry per Item and returns a full-width, 40 dp high
     * button that opens the selection dialog when clicked.
     */
    private View createListBox(NodeList Items, String Title) {
        Log.e("Multi Choice", "createListBox");

        for (int i = 0; i < Items.getLength(); i++) {
            Element itemEle = (Element) Items.item(i);
            String item = itemEle.getTextContent();
            String key = itemEle.getAttribute("Value");
            if (key == null || key.equals("")) {
                key = item;
            }
            MultiFieldDataItem multiFieldDataItem = new MultiFieldDataItem(key, item);
            MultiChoiceListItem multiChoiceListItem = new MultiChoiceListItem(multiFieldDataItem, false);
            listitems.add(multiChoiceListItem);
        }

        showButton = new Button(activityContext);
        showButton.setId(viewID);
        showButton.setText("Select");
        showButton.setBackgroundResource(R.drawable.counter_background);
        showButton.setTextColor(activityContext.getResources().getColor(R.color.White));
        showButton.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, dpToPx(40));
        showButton.setLayoutParams(params);
        // Text size is 15 on screens whose size class is normal and 18 on every other size class.
        if ((activityContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            showButton.setTextSize(15.0f);
        } else {
            showButton.setTextSize(18.0f);
        }
        showButton.setGravity(Gravity.CENTER);
        showButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openListBoxFragment();
            }
        });
        return showButton;
    }

    /**
     * activityContext must be a FragmentActivity or the cast throws ClassCastException. The dialog
     * gets the title, field id, the shared listitems list, row and viewID, and this item is set as
     * its callback.
     */
    private void openListBoxFragment() {
        FragmentManager fm = ((FragmentActivity) activityContext).getSupportFragmentManager();
        MultiChoiceListBoxFragment instanceDialog = MultiChoiceListBoxFragment.newInstance(text, fieldID.toString(), listitems, row, viewID);
        instanceDialog.setCallback(this);
        instanceDialog.show(fm, "tableSessionFragment");
    }

    /**
     * Does nothing unless dataEle has a non-empty DataID, which becomes this field's DataID. Each
     * Item text under dataEle is a saved key, and it is marked true in data only when it is
     * already a known key, so unknown keys are never added to the map. The control state is set
     * for every saved key, whether known or not.
     */
    public void parseDataElement(Element dataEle) {
        if (dataEle != null && dataEle.getAttribute("DataID") != null && !dataEle.getAttribute("DataID").equals("")) {
            this.DataID = Integer.parseInt(dataEle.getAttribute("DataID"));
            NodeList node = dataEle.getElementsByTagName("Item");
            for (int x = 0; x < node.getLength(); x++) {
                String dataString = node.item(x).getTextContent();
                if (data.get(dataString) != null) {
                    data.put(dataString, true);
                }
                // Runs once per saved key, so for a dropdown with several saved Items the last one
                // decides spinnerData and the spinner selection.
                switch (type) {
                    case CONTROL_MULTIPLE_CHOICE_DROPDOWN:
                        spinnerData = dataString;
                        int tempInt = 0;
                        Iterator<MultiFieldDataItem> iterator = dataList.iterator();
                        while (iterator.hasNext()) {
                            MultiFieldDataItem temp = iterator.next();
                            if (temp.key.equals(dataString)) {
                                // The counter includes the placeholder, so a saved key equal to
                                // the second Item's key selects position 2.
                                spinner.setSelection(tempInt);
                            }
                            tempInt++;
                        }

                        break;
                    case CONTROL_MULTIPLE_CHOICE_CHECKBOX:
                        Iterator<CheckBox> iterator2 = CBList.iterator();
                        while (iterator2.hasNext()) {
                            CheckBox temp = iterator2.next();
                            if (temp.getTag().equals(dataString)) {
                                // setChecked fires the listener, which writes the key into data
                                // and revalidates.
                                temp.setChecked(true);
                            }
                        }
                        break;
                    case CONTROL_MULTIPLE_CHOICE_RADIO:
                        Iterator<RadioButton> iterator3 = RBList.iterator();
                        while (iterator3.hasNext()) {
                            RadioButton temp = iterator3.next();
                            if (temp.getTag().equals(dataString)) {
                                // setChecked fires the radio listener, which unchecks every button
                                // with a different tag.
                                temp.setChecked(true);
                            }
                        }
                        break;
                    case CONTROL_MULTIPLE_CHOICE_LISTBOX:
                        Iterator<MultiChoiceListItem> iterator1 = listitems.iterator();
                        while (iterator1.hasNext()) {
                            MultiChoiceListItem temp = iterator1.next();
                            if (temp.getItemKey().equals(dataString)) {
                                // Marks the shared list item as selected, so the dialog shows it
                                // as selected when opened.
                                temp.select();
                            }
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void saveData() {
        if (type == 1) {
            for (Entry<String, Boolean> entry : data.entrySet()) {
                entry.setValue(false);
            }
            data.put(spinnerData, true);
        } else if (type == 2) {
            for (CheckBox cb : CBList) {
                if (cb.isChecked()) {
                    data.put(cb.getTag().toString(), true);
                } else {
                    data.put(cb.getTag().toString(), false);
                }
            }
        } else if (type == 3) {
            Iterator<RadioButton> iterator3 = RBList.iterator();
            while (iterator3.hasNext()) {
                RadioButton temp = iterator3.next();
                if (temp.isChecked()) {
                    data.put(temp.getTag() + "", true);
                } else {
                    data.put(temp.getTag() + "", false);
                }
            }
        } else {
            // Any type other than 1, 2 or 3 takes this branch and copies each list item's selected
            // flag by key.
            Iterator<MultiChoiceListItem> iterator1 = listitems.iterator();
            while (iterator1.hasNext()) {
                MultiChoiceListItem temp = iterator1.next();
                data.put(temp.getItemKey(), temp.isSelected());
            }
        }
    }

    /**
     * These three length checks do nothing for this field.
     */
    public void checkMinLength(Integer MinLength) {

    }

    public void checkMaxLength(Integer MaxLength) {

    }

    public void checkLength(Integer MinLength, Integer MaxLength) {

    }


    /**
     * Assigns x by position in data's iteration order; for data A, B, C and x {true, false, true},
     * A and C end up true. x must have at least data.size() entries or an
     * ArrayIndexOutOfBoundsException is thrown. Replacing the value of an existing key is not a
     * structural change, so the loop is not interrupted.
     */
    public void setData(Boolean[] x) {
        Integer counter = 0;

        for (Entry<String, Boolean> entry : data.entrySet()) {
            data.put(entry.getKey(), x[counter]);
            counter++;
        }
    }

    /**
     * Returns the flags in the same order setData reads them, so setData(getData()) leaves data
     * unchanged.
     */
    public Boolean[] getData() {
        Boolean[] temp = new Boolean[data.size()];
        Integer counter = 0;
        for (Entry<String, Boolean> entry : data.entrySet()) {
            temp[counter] = entry.getValue();
            counter++;
        }
        return temp;
    }

    /**
     * Writes a Data element holding an Items element with one Item per true entry, whose text is
     * the key. parseDataElement reads Item text in the same way but also needs a DataID attribute,
     * which this element does not set.
     */
    public Element getDataAsXML(Document doc) {
        Element Data = doc.createElement("Data");
        Element Items = doc.createElement("Items");
        Data.appendChild(Items);
        for (Entry<String, Boolean> entry : data.entrySet()) {
            if (entry.getValue().booleanValue()) {
                Element Item = doc.createElement("Item");
                Item.setTextContent(entry.getKey());
                Items.appendChild(Item);
            }
        }

        return Data;
    }

    /**
     * Counts the true entries, skipping a null key and DONOTDISPLAY. For a field titled Colours
     * with two chosen keys it returns "Colours: 2 Items Selected"; with none it returns null. It
     * reads data, so choices not yet copied in by saveData are not counted.
     */
    public String getDataText() {
        Log.i("", "///// getDataText() called...");
        int counter = 0;
        Iterator<Entry<String, Boolean>> it = data.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Boolean> info = it.next();
            if (info.getValue() && info.getKey() != null && !info.getKey().equals("DONOTDISPLAY")) {
                counter++;
            }
        }
        if (counter != 0) {
            return text + ": " + counter + " Items Selected";
        } else {
            return null;
        }
    }

    /**
     * Stores the flag that validate uses and enables or disables the dropdown, check boxes or
     * radio buttons. For the list box type only the flag changes and the button stays clickable.
     */
    public void enableDisableView(boolean enabled) {
        isEnabled = enabled;
        switch (type) {
            case CONTROL_MULTIPLE_CHOICE_DROPDOWN:
                spinner.setEnabled(enabled);
                // The adapter is also told the state, so the dropdown rows can change their holder
                // colour.
                dataAdapter.changeHolderColor(enabled);
                break;
            case CONTROL_MULTIPLE_CHOICE_CHECKBOX:
                for (CheckBox cb : CBList) {
                    cb.setEnabled(enabled);
                }
                break;
            case CONTROL_MULTIPLE_CHOICE_RADIO:
                for (RadioButton rb : RBList) {
                    rb.setEnabled(enabled);
                }
                break;
            default:
                break;

        }
    }

    /**
     * Sets isValid without refreshing the icon. Check box, radio and list box fields are valid
     * when at least one item is checked or selected; a dropdown is valid when spinnerData is
     * neither null, empty nor DONOTDISPLAY.
     */
    public void checkIfMandatory() {
        if (type != CONTROL_MULTIPLE_CHOICE_DROPDOWN) {
            if (type == CONTROL_MULTIPLE_CHOICE_CHECKBOX) {
                for (CheckBox cb : CBList) {
                    if (cb.isChecked()) {
                        isValid = true;
                        return;
                    }
                }
            } else if (type == CONTROL_MULTIPLE_CHOICE_RADIO) {
                Iterator<RadioButton> iterator3 = RBList.iterator();
                while (iterator3.hasNext()) {
                    RadioButton temp = iterator3.next();
                    if (temp.isChecked()) {
                        isValid = true;
                        return;
                    }
                }
            } else {
                Iterator<MultiChoiceListItem> iterator = listitems.iterator();
                while (iterator.hasNext()) {
                    MultiChoiceListItem temp = iterator.next();
                    if (temp.isSelected()) {
                        isValid = true;
                        return;
                    }
                }
            }
            isValid = false;
        } else {
            if (spinnerData != null && !spinnerData.equals("") && !spinnerData.equals("DONOTDISPLAY")) {
                isValid = true;
            } else {
                isValid = false;

            }
        }
    }

    /**
     * Runs the validator, if one is set, and changes the icon only for mandatory fields: hidden
     * while disabled, positive when isValid is true and moderate otherwise. It returns isValid
     * whether or not a validator exists, so without one the last stored value is returned.
     */
    public boolean validate() {
        if (validator != null) {
            validator.performValidation();
            if (validator.isMandatory()) {
                if (!isEnabled) {
                    validationImageView.hideImage();
                } else {
                    if (isValid) {
                        validationImageView.showPositiveImage();
                    } else {
                        validationImageView.showModerateImage();
                    }
                }
            }
        }
        return isValid;
    }

    /**
     * Scales by the display density. For example, 40 dp at density 2.0 gives 80 px.
     */
    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = activityContext.getResources().getDisplayMetrics();
        // Math.round rounds halves up, so 40 dp at density 1.33 gives 53.2, which becomes 53 px.
        int px = Math.round(dp * displayMetrics.density);
        return px;
    }
}
