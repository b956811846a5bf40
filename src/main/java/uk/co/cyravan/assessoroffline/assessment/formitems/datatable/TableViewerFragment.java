/*
 * Shows the cells of one table row in a dialog and lets the user step to the next or previous row,
 * add a row, or delete the current one after a confirmation dialog. The current 1-based row number
 * is kept in row; each column's view for that row is taken from the NomadDataTable callback and
 * placed in the content layout. The row is saved through the callback before every move, on pause
 * and on cancel. When a SelectTableInstanceFragment is attached through
 * setUpdateRowSelectFragment, deletes go through it and its list is refreshed; without one,
 * cancelling opens a new list dialog.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.datatable;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.cyravan.assessoroffline.AlertDialogCallback;
import uk.co.cyravan.assessoroffline.NomadAlertDialog;
import uk.co.cyravan.assessoroffline.R;

public class TableViewerFragment extends DialogFragment implements AlertDialogCallback {
    /**
     * The list dialog to refresh after changes; null when this viewer was opened without one.
     */
    private SelectTableInstanceFragment fragmentCB = null;
    private LinearLayout table_content;
    private Button nextButton;
    private Button prevButton;
    private Button delete;
    private Button add;
    private View view;
    private NomadDataTable callback;
    private TextView rowCounter;
    /**
     * The 1-based number of the row on screen, used for saving, loading views and the "x of n"
     * counter.
     */
    private Integer row;

    /**
     * Stores the title, field id and starting row; only the row is read back by this class.
     */
    public static final TableViewerFragment newInstance(String Title, Integer FieldID, Integer Row) {

        TableViewerFragment f = new TableViewerFragment();
        Bundle bdl = new Bundle(3);
        bdl.putString("Title", Title);
        bdl.putInt("FieldID", FieldID);
        bdl.putInt("Row", Row);
        f.setArguments(bdl);

        return f;
    }

    public void setCallback(NomadDataTable callback) {
        this.callback = callback;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Any stored row number is accepted as is; the callback must be set before this runs or
        // the dialog is dismissed.
        row = getArguments().getInt("Row");
        System.out.println("My Row Is: "+row);

        if (callback == null) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState){
        // Lets the dialog window resize for the soft keyboard so cell inputs stay visible while
        // typing.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Asks the callback to show its row list again when this dialog is cancelled.
     */
    public void onCancel(DialogInterface dialog) {
        callback.showSelectTableInstanceFragment();
        super.onCancel(dialog);

    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.table_viewer_fragment, null, false);

        return view;

    }

    public void onStart() {

        super.onStart();
        // Without a callback no views are bound, matching the dismiss in onCreate.
        if (callback != null) {
            setUpUI();
        }

    }

    /**
     * Saves the current row whenever the dialog pauses, so entered values are kept even if the
     * user leaves without pressing a button.
     */
    @SuppressLint("InflateParams")
    @Override
    public void onPause() {
        if (callback != null) {
            callback.saveData(row);
        }
        super.onPause();
    }

    /**
     * Finds the controls, wires their listeners, sets the first button visibility and counter,
     * then loads the current row's cells and saves the row.
     */
    public void setUpUI() {
        table_content = (LinearLayout) view.findViewById(R.id.table_content);
        nextButton = (Button) view.findViewById(R.id.nextRowButton);
        prevButton = (Button) view.findViewById(R.id.previousRowButton);
        delete = (Button) view.findViewById(R.id.deleteButton);
        add = (Button) view.findViewById(R.id.newRowButton);
        rowCounter = (TextView) view.findViewById(R.id.rowCounter);

        rowCounter.setText(setUpRowCounter(row));

        //Handles the dialog being cancelled when moving out of the fragment
        Dialog d = getDialog();
        // On cancel the row is saved and validated, then the list dialog is refreshed or, if none
        // is attached, a new one is opened with row -1.
        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.saveData(row);
                callback.validate();
                if (fragmentCB != null) {
                    fragmentCB.updateUI();
                } else {
                    FragmentManager fm = ((FragmentActivity)(callback.getActivityContext())).getSupportFragmentManager();
                    SelectTableInstanceFragment instanceDialog = SelectTableInstanceFragment.newInstance(callback.getText(), callback.getFieldID(), -1);
                    instanceDialog.setCallback(callback);
                    instanceDialog.show(fm, "tableSessionFragment");
                }
                dismiss();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // The row is saved before row changes, because saveData uses the row number it is
                // given.
                callback.saveData(row);
                row = row + 1;
                loadViews();

                setNextButtonVisibility();
                setPrevButtonVisibility();
                rowCounter.setText(setUpRowCounter(row));
            }
        });
        //Set their start button visibility
        setNextButtonVisibility();

        prevButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                callback.saveData(row);
                row = row - 1;
                loadViews();

                setNextButtonVisibility();
                setPrevButtonVisibility();
                rowCounter.setText(setUpRowCounter(row));
            }
        });
        //Set their start button visibility
        setPrevButtonVisibility();

        delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                deleteRow();

            }
        });


        // Adding is wired only when the table is enabled; a disabled table shows a lock icon and
        // hides delete.
        if (callback.isEnabled()) {
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same 120-row cap as the list dialog: adding is refused once there are more
                    // than 119 rows.
                    if(callback.getRowList().size()>119){
                        Toast.makeText(callback.getActivityContext(), "There are currently too many rows in the data table. " +
                                "Adding a new row has been canceled", Toast.LENGTH_SHORT).show();
                    }else{
                        callback.saveData(row);
                        callback.validate();
                        callback.addNewRow(row);
                        // After the add the viewer jumps to the last row number, e.g. with 4 rows
                        // it shows row 4 "4 of 4".
                        row = callback.listSize();
                        loadViews();
                        if (fragmentCB != null) {
                            fragmentCB.updateUI();
                        }

                        rowCounter.setText(setUpRowCounter(row));
                        setNextButtonVisibility();
                        setPrevButtonVisibility();
                        callback.changeCounter();
                    }
                }
            });

        } else {
            //shows the locked icon and hides the delete button
            add.setBackgroundResource(R.drawable.action_unlock);
            delete.setVisibility(Button.GONE);


        }

        // The first load shows the starting row's cells, then that row is saved once.
        loadViews();
        callback.saveData(row);


    }

    private void deleteRow() {

        // Only asks for confirmation; the delete itself happens in onPositiveSelection when the
        // user answers Yes.
        displayAlertBox("Do you want to delete this record?", "Yes", "No", null, true,1);

    }

    private void displayAlertBox(String Message, String PositiveText, String NegativeText, String CancelText, Boolean isCancelable, Integer taskID){

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog reports back to this fragment's AlertDialogCallback methods, with task id 1
        // for the delete.
        NomadAlertDialog nomadAlertDialog = NomadAlertDialog.newInstance("Delete row", Message, PositiveText, NegativeText, CancelText, isCancelable, taskID);
        nomadAlertDialog.setCallback(this);
        nomadAlertDialog.show(fm, "IgniteAlertDialog");
    }

    private String setUpRowCounter(Integer row) {
        // Builds the counter text, e.g. row 2 of 5 rows gives "2 of 5".
        return row + " of " + callback.listSize();
    }

    private void setNextButtonVisibility() {
        // Next is hidden on the last row, previous on row 1, so the two moves stay within
        // 1..listSize().
        if (row == callback.listSize()) {
            nextButton.setVisibility(Button.INVISIBLE);
        } else {
            nextButton.setVisibility(Button.VISIBLE);
        }
    }

    private void setPrevButtonVisibility() {
        if (row == 1) {
            prevButton.setVisibility(Button.INVISIBLE);
        } else {
            prevButton.setVisibility(Button.VISIBLE);
        }
    }

    /**
     * Rebuilds the content layout with one view per column for the current row.
     */
    private void loadViews() {
        table_content.removeAllViews();

        for (int x = 0; x < callback.getColumnSize(); x++) {
            View temp = callback.getViewList(row, x);
            // A view can have only one parent, so a column view still attached to another layout
            // is detached before it is added here.
            if (temp.getParent() != null) {
                ((LinearLayout) temp.getParent()).removeView(temp);
            }
            table_content.addView(temp);
        }

    }

    @Override
    public void onPositiveSelection(Integer taskID) {

        // With no list dialog attached the callback deletes the row and this viewer closes.
        if (fragmentCB == null) {
            callback.deleteRow(row);
            callback.changeCounter();
            dismiss();
        } else {
            // Deleting through the list dialog renumbers the remaining rows at once, so row
            // numbers stay 1..n.
            fragmentCB.deleteRow(row, false);
            // After deleting the last row the viewer moves back one: with 3 rows, deleting row 3
            // leaves 2 rows and shows row 2.
            if (row > callback.listSize()) {
                row = callback.listSize();
            }
            // A row of 0 means the table is now empty, so the viewer closes with a message instead
            // of loading views.
            if (row != 0) {
                loadViews();
                rowCounter.setText(setUpRowCounter(row));
                setNextButtonVisibility();
                setPrevButtonVisibility();
            }else{
                dismiss();
                Toast.makeText(callback.getActivityContext(), "No More Rows Found.", Toast.LENGTH_SHORT).show();
            }
            if (fragmentCB != null) {
                fragmentCB.updateUI();
            }
            callback.changeCounter();
            callback.validate();
        }




    }

    @Override
    public void onNegativeSelection(Integer taskID) { //Negative selection is unused
    }

    @Override
    public void onCancelSelection(Integer taskID) { //Cancel selection is unused

    }

    /**
     * Attaches the list dialog that deletes rows and refreshes its list for this viewer.
     */
    public void setUpdateRowSelectFragment(SelectTableInstanceFragment selectTableInstanceFragment) {
        fragmentCB = selectTableInstanceFragment;
    }

}
