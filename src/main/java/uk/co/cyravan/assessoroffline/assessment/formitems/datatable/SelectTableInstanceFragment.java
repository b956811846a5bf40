/*
 * Shows a dialog listing the rows of a NomadDataTable and lets the user open a row in a
 * TableViewerFragment, add a row, or switch into an edit mode where tapped rows are marked and
 * then deleted together. The list is drawn by an inner adapter that wraps the callback's own row
 * list and paints marked rows yellow from the shared selectedView positions. The callback must be
 * set through setCallback after newInstance and before the dialog is created, or the fragment
 * dismisses itself. Viewer dialogs opened from here get this fragment back, so they can ask it to
 * refresh or to delete a row.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.datatable;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedList;

import uk.co.cyravan.assessoroffline.R;

public class SelectTableInstanceFragment extends DialogFragment {
    private Button add_instance_button;
    private Button editButton;
    private TableArrayAdapter tableAdapter;
    private NomadDataTable callback;
    private String Title;
    private View view;
    private Boolean editMode = false;
    private ArrayList<Integer> selectedView = new ArrayList<>();

    private TextView TitleTextView;
    private Toast toast;
    private static final String TITLE = "Title";
    private static final String FIELD = "Field";
    private static final String ROW = "Row";

    /**
     * Packs the title, field id and row into the arguments Bundle; only the title is read back by
     * this class, in onCreate.
     */
    public static final SelectTableInstanceFragment newInstance(String Title, Integer FieldID, Integer Row) {

        SelectTableInstanceFragment f = new SelectTableInstanceFragment();
        Bundle bdl = new Bundle();
        bdl.putString(TITLE, Title);
        bdl.putInt(FIELD, FieldID);
        bdl.putInt(ROW, Row);
        f.setArguments(bdl);

        return f;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setCallback(NomadDataTable callback) {
        this.callback = callback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The callback is held only in a field, not in the arguments, so a fragment recreated by
        // the system has none and closes straight away.
        Title = getArguments().getString(TITLE);
        if (callback == null) {
            dismiss();
            return;
        }

        // One Toast is created here and reused by both mode switches, so its view is replaced each
        // time a mode message is shown.
        toast = new Toast(callback.getActivityContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.table_instance_fragment, container);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return view;

    }

    public void onStart() {
        super.onStart();
        setUpUI();

    }

    public void onResume() {
        super.onResume();
        setUpUI();
    }

    /**
     * Runs from both onStart and onResume, so it rebinds every listener and builds a fresh adapter
     * over the callback's current row list each time.
     */
    private void setUpUI() {
        add_instance_button = (Button) view.findViewById(R.id.add_instance_button);
        editButton = (Button) view.findViewById(R.id.edit_instances_button);
        TitleTextView = (TextView) view.findViewById(R.id.title);

        TitleTextView.setText(Title);

        // When the table is disabled the add button only shows a lock icon and gets no click
        // listener, and the edit button is hidden.
        if (callback.isEnabled()) {
            add_instance_button.setVisibility(Button.VISIBLE);
            editButton.setVisibility(Button.VISIBLE);
            editButton.setBackgroundResource(R.drawable.edit_button_control);
            add_instance_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In edit mode this button acts as delete: each marked list position p is the
                    // row numbered p+1, so with positions 0 and 2 marked, rows 1 and 3 are
                    // removed.
                    if (editMode) {
                        // deleteRow is called with fromEditMode true so the remaining rows keep
                        // their numbers until the loop ends; renumbering after each delete would
                        // shift later row numbers away from the marked positions.
                        for (Integer selected : selectedView) {
                            deleteRow(selected+1, true);
                        }

                        // Once every marked row is gone the rows are numbered 1..n again in list
                        // order, e.g. rows 2 and 4 left become 1 and 2.
                        for (int x = 0; x < callback.getRowList().size(); x++) {
                            DataTableRow temp = callback.getRowList().get(x);
                            temp.setRowNumber(x + 1);
                        }
                        callback.changeCounter();
                        callback.validate();
                        tableAdapter.notifyDataSetChanged();
                        setUpUiForSelectMode();
                    } else {

                        // Caps the table at 120 rows: with 120 rows present the add is refused
                        // with a message.
                        if(callback.getRowList().size()>119){
                            Toast.makeText(callback.getActivityContext(), "There are currently too many rows in the data table. " +
                                    "Adding a new row has been canceled", Toast.LENGTH_SHORT).show();
                        }else {
                            // After adding, the viewer opens at listSize(), the last row number,
                            // and is handed this fragment so its changes refresh this list.
                            callback.addNewRow(-1);
                            callback.changeCounter();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            TableViewerFragment instanceDialog = TableViewerFragment.newInstance(Title, callback.getFieldID(), callback.listSize());
                            instanceDialog.setUpdateRowSelectFragment(getFragmentInstance());
                            instanceDialog.setCallback(callback);
                            instanceDialog.show(fm, "fragment_edit_name");
                        }
                    }
                }
            });

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit button toggles between the two modes; leaving edit mode clears
                    // every marked position without deleting anything.
                    if (editMode) {
                        setUpUiForSelectMode();
                    } else {
                        setupUiForEditMode();
                    }

                }
            });
        } else {
            add_instance_button.setBackgroundResource(R.drawable.action_unlock);
            editButton.setVisibility(Button.INVISIBLE);
        }


        ListView tableInstanceList = (ListView) view.findViewById(R.id.tableInstanceList);
        // The adapter holds the callback's row list itself, so rows added or removed elsewhere
        // appear here after notifyDataSetChanged.
        tableAdapter = new TableArrayAdapter(getActivity().getApplicationContext(), R.layout.table_sessions_row, callback.getRowList());
        tableInstanceList.setAdapter(tableAdapter);
        tableInstanceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // In edit mode a tap toggles the position in selectedView and paints the row
                // yellow or white; the adapter repaints from the same list when rows are redrawn.
                if (editMode) {
                    if (selectedView.contains(position)) {
                        selectedView.remove(Integer.valueOf(position));
                        view.setBackgroundColor(Color.parseColor("#FFFFFF"));
                    } else {
                        selectedView.add(position);
                        view.setBackgroundColor(Color.parseColor("#F2F21B"));
                    }

                } else {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    // List positions start at 0 and viewer row numbers at 1, so position 0 opens
                    // row 1.
                    TableViewerFragment instanceDialog = TableViewerFragment.newInstance(Title, callback.getFieldID(), position + 1);
                    instanceDialog.setUpdateRowSelectFragment(getFragmentInstance());
                    instanceDialog.setCallback(callback);
                    instanceDialog.show(fm, "fragment_edit_name");
                }
            }
        });
    }

    private SelectTableInstanceFragment getFragmentInstance() {
        return this;
    }

    /**
     * Returns to select mode: shows a "Select Mode" toast, restores the add and edit icons, sets
     * editMode false and drops every marked position.
     */
    @SuppressLint("InflateParams")
    private void setUpUiForSelectMode() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.edit_and_select_toast, null);
        ImageView editImage = (ImageView) layout.findViewById(R.id.editImageToast);
        editImage.setImageResource(R.drawable.accept);
        TextView editText = (TextView) layout.findViewById(R.id.editTextToast);
        editText.setText("Select Mode");
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        add_instance_button.setBackgroundResource(R.drawable.content_new);
        editButton.setBackgroundResource(R.drawable.edit_button_control);
        editMode = false;
        selectedView.clear();
    }

    /**
     * Enters edit mode: shows the toast layout as inflated, swaps the add icon for a delete icon
     * and the edit icon for an accept icon, and sets editMode true.
     */
    @SuppressLint("InflateParams")
    private void setupUiForEditMode() {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View layout = inflater.inflate(R.layout.edit_and_select_toast, null);

        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
        add_instance_button.setBackgroundResource(R.drawable.delete_button_control);
        editButton.setBackgroundResource(R.drawable.accept_button_control);
        editMode = true;
    }

    /**
     * Called by a TableViewerFragment after it adds, deletes or saves a row so this list redraws.
     */
    public void updateUI() {
        tableAdapter.notifyDataSetChanged();
    }

    /**
     * Removes every row whose row number equals row; the row number is a 1-based value held by
     * each DataTableRow, not its list index.
     */
    public void deleteRow(Integer row, Boolean fromEditMode) {
        for (int x = 0; x < callback.getRowList().size(); x++) {
            DataTableRow temp = callback.getRowList().get(x);
            if (temp.getRowNumber().equals(row)) {
                callback.getRowList().remove(temp);
            }
        }
        // A single delete renumbers the rest 1..n at once; deletes from edit mode leave that to
        // the caller, which renumbers after the whole batch.
        if (!fromEditMode) {
            for (int x = 0; x < callback.getRowList().size(); x++) {
                DataTableRow temp = callback.getRowList().get(x);
                temp.setRowNumber(x + 1);
            }
        }


    }


    /**
     * Draws one list line per row, using the row's getAllData text as its label.
     */
    private class TableArrayAdapter extends ArrayAdapter<DataTableRow> {
        LinkedList<DataTableRow> rowList = new LinkedList<>();
        Context adapterContext;

        public TableArrayAdapter(Context context, int viewResourceID, LinkedList<DataTableRow> rowList1) {
            super(context, viewResourceID, rowList1);
            this.rowList = rowList1;
            this.adapterContext = context;
        }


        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertedView, ViewGroup parent) {

            View view = convertedView;
            LayoutInflater mInflater = (LayoutInflater) adapterContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A recycled view is reused as is; a new one is inflated only when the list has none
            // to give.
            if (view == null) {
                view = mInflater.inflate(R.layout.table_sessions_row, null);
            }

            TextView displayTitle = (TextView) view.findViewById(R.id.table_title);
            displayTitle.setText(rowList.get(position).getAllData());
            // The background is reset to white first because a recycled view may still carry the
            // yellow of the row it last showed.
            view.setBackgroundColor(Color.parseColor("#FFFFFF"));
            for (Integer selected : selectedView) {
                if (position == selected) {
                    view.setBackgroundColor(Color.parseColor("#F2F21B"));
                    break;
                }

            }
            return view;
        }

        @Override
        public int getCount() {
            // The count comes straight from the shared row list, so it follows rows added or
            // removed through the callback.
            return rowList.size();
        }
    }
}
