package uk.co.cyravan.assessoroffline;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress notice that cannot be cancelled. The update methods need onCreateView to have run
 * first, or the views are still null.
 */
public class DatabaseUpgradingNoticeFragment extends DialogFragment {

    private TextView mainText;
    private ProgressBar mainProgessbar;
    private View view;
    private boolean hasStarted = false;

    /***
     * Called when the fragment is first created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



    }

    /***
     * Called once the activity has been created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

    }

    /***
     * Used to inflate the fragments view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The title is removed before the layout is inflated, while the dialog still exists.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        view = inflater.inflate(R.layout.login_fragment, container, false);
        mainText = (TextView) view.findViewById(R.id.current_item);
        mainProgessbar = (ProgressBar) view.findViewById(R.id.current_item_progessbar);
        return view;

    }

    @Override
    public void onResume(){
        super.onResume();

        // The dialog is made non-cancellable and sized to 300 x 100 dp only on the first resume.
        // Later resumes keep that layout.
        if(!hasStarted) {

            //Make it so that the dialog cannot be cancelled
            setCancelable(false);

            //Set size of the dialog
            Integer width = (int) NomadUtility.convertDpToPixel(300.0F, getActivity());
            Integer height = (int) NomadUtility.convertDpToPixel(100.0F, getActivity());

            getDialog().getWindow().setLayout(width, height);
            hasStarted = true;

        }

    }

    /***
     * Used to update progress for the large progress bar
     * @param value -The amount to increase the bar with
     */
    public void updateTransferBar(Integer value){

        // Adds to the current progress. ProgressBar clamps the result to the range 0 to max.
        mainProgessbar.incrementProgressBy(value);

    }

    /***
     * Sets the maximum value for the large transfer bar
     * @param value -The value to set the maximum to
     */
    public void updateTransferBarMaxValue(Integer value){

        //Reset the progress bar and then set new Maximum value
        mainProgessbar.setProgress(0);
        // Progress goes back to 0 first, so each new maximum starts an empty bar.
        mainProgessbar.setMax(value);

    }

    /***
     * Update the fragments text
     * @param value - The new text
     */
    public void updateFragmentText(String value){

        mainText.setText(value);

    }

}
