/*
 * Shows the list of attachments for one form field, found by the field ID, row and column in the
 * fragment arguments, and lets the user add a new attachment or open one. A NomadAttachment
 * callback must be set with setCallback before onCreate runs, or the dialog dismisses itself. On
 * each resume, setUpUI first takes any pending attachment held in AttachmentSingleton, hands it to
 * the callback and clears the singleton. It then wires the add button and rebuilds the rows from
 * the callback's row list. A row's info button opens AttachmentInfoFragment for that attachment
 * and closes this dialog.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.attachments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedList;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentPlanEditorActivity;
import uk.co.cyravan.assessoroffline.evidence.NewEvidenceFragment;
import uk.co.cyravan.assessoroffline.review.ReviewEditorActivity;

public class AttachmentFormItemFragment extends DialogFragment {

    // Context variable
    private NomadAttachment callback;

    // Layout items
    private Button addAttachmentButton;
    private TextView titleTextView;
    private LinearLayout contents;

    /**
     * Field coordinates read from the arguments in onCreate; they are passed to the host activity
     * and to AttachmentInfoFragment.
     */
    private Integer fieldID, row = -1, column = -1;
    private boolean isEnabled;
    private View	view;
    
    /**
     * Creates a new instance of this fragment for the given form field.
     * 
     * @param FieldID The form field the attachments belong to.
     * @param Row The row of the field.
     * @param column The column of the field.
     * @param text Text stored in the fragment arguments.
     */
    public static final AttachmentFormItemFragment newInstance(Integer FieldID, Integer Row,
        Integer column, String text) 
    {
            AttachmentFormItemFragment f = new AttachmentFormItemFragment();
            Bundle bdl = new Bundle(4);

            bdl.putInt("fieldID", FieldID);
            bdl.putInt("Row", Row);
            bdl.putInt("column", column);
            bdl.putString("text", text);
            
            f.setArguments(bdl);
            return f;
    }

    /**
     * Sets the context for this fragment to communicate with other
     * fragments and activities.
     */
    public void setCallback(NomadAttachment callback) {        
            this.callback = callback; 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The argument keys must match those written by newInstance, including the capitalised
        // "Row".
        fieldID = getArguments().getInt("fieldID");
        row = getArguments().getInt("Row");
        column = getArguments().getInt("column");
        // Without a callback, later calls such as setUpUI would fail, so the dialog closes at
        // once.
        if (callback == null)
                dismiss();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, 
        Bundle savedInstanceState) 
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The view is kept in a field because setUpUI, which runs on every resume, finds its
        // widgets through it.
        view = inflater.inflate(R.layout.attachment_form_item_fragment, container);
        return view;
    }

    @Override
    public void onResume() {
      super.onResume();
      setUpUI();
    }
    
    /**
     * Sets up the layout components with their basic presets.
     */

    public void setUpUI() {
         AttachmentSingleton aS = AttachmentSingleton.getInstance();
         
         // A non-null ID means an attachment is waiting in the singleton to be added to this
         // field.
         if(aS.getAttachmentID() != null){
        	
        	 // substring(1) drops the first character of the stored extension, so ".jpg" is passed
        	 // as "jpg"; a null or empty extension would throw here.
        	 callback.createNewAttachment(aS.getName(), aS.getExtention().substring(1), aS.getAttachmentID());
        	 System.out.println(aS.getName());
        	 // Clearing all three values stops the next resume from adding the same attachment a
        	 // second time.
        	 aS.setAttachmentID(null);
        	 aS.setExtention(null);
        	 aS.setName(null);
        	 
     		// Only the assessment plan editor has its form attachment state reset; other hosts are
     		// left unchanged.
     		if (getActivity() instanceof AssessmentPlanEditorActivity) {
     			((AssessmentPlanEditorActivity) getActivity())
     					.resetFormLstAttachment();
     		}
        	 
        
         }

                titleTextView = (TextView)view.findViewById(R.id.title);
        titleTextView.setText("Attachments");
        addAttachmentButton = 
            (Button)view.findViewById(R.id.add_instance_button);
        // When the callback is not enabled, the button gets no click listener and only a locked
        // background.
        if(callback.getEnabled()) {
            addAttachmentButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    // The host activity is told which field is being edited before the evidence
                    // dialog opens.
                    if(getActivity() instanceof AssessmentPlanEditorActivity){
                        ((AssessmentPlanEditorActivity)getActivity()).
                        		setAttachmentFormItem(fieldID,row,column);
                    }
                    else if(getActivity() instanceof ReviewEditorActivity){
                        ((ReviewEditorActivity)getActivity()).
                        setAttachmentFormItem(fieldID,row,column);
                    } 
                    

                    // The callback's activity context must be a FragmentActivity, or this cast
                    // throws.
                    FragmentManager fm = ((FragmentActivity) callback.getActivityContext()).getSupportFragmentManager();
                    NewEvidenceFragment evidenceFragment = 
                        new NewEvidenceFragment();
                    evidenceFragment.show(fm, "NewEvidenceFragment");
                    

                }
            });
        }
        else
            addAttachmentButton.setBackgroundResource(R.drawable.action_unlock);

        contents = (LinearLayout)view.findViewById(R.id.table_content);
        
        showCurrentAttachments();
        

    }
    
    /**
     * Populates the contents layout with rows of attachments. Rows contain
     * both the attachment name and an information button.
     */
    @SuppressLint("InflateParams")
	public void showCurrentAttachments() {
        // Clear current name list
        contents.removeAllViews();
        
        LayoutInflater inflater = (LayoutInflater) 
            callback.getActivityContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE); 
        // Rows are rebuilt from scratch on each call, so the list always matches the callback's
        // current row list.
        LinkedList<AttachmentInfo> tempList = callback.getRowList();
        
        // For temp name on list
        for (AttachmentInfo temp: tempList) {      
            View rowView = new View(getActivity()); 
            // Append name and information button onto view
            rowView = inflater.inflate(R.layout.attachment_item_row, null);
            
            TextView tv = (TextView) rowView.findViewById(R.id.attachment_name);
            
            // The row shows the name and extension joined by a dot, for example "report" and "pdf"
            // become "report.pdf".
            tv.setText(temp.getName() + "." + temp.getExtension());
            
            Button info = (Button)rowView.findViewById(R.id.info_button);
            
            // Append item to container
            contents.addView(rowView);
            // The attachment ID is stored on the button as its tag. The click handler parses it
            // back with parseInt, so the tag must print as a plain integer.
            info.setTag(temp.getID());
            info.setOnClickListener(
                new View.OnClickListener(){
                    public void onClick(View view){
                        showAttachmentInformation(Integer.parseInt(
                            view.getTag().toString()));
                        // This list closes once the information dialog is shown, so only one of
                        // the two dialogs is open.
                        dismiss();
                    }
                }
            );
            
            // Append divider
            rowView = inflater.inflate(R.layout.divider, null);
            // A divider follows every row, including the last one.
            contents.addView(rowView);          
        }
    }
    
    public boolean checkIfEnabled() {
            return isEnabled;
    }

    /**
     * The information dialog gets the attachment ID and this field's coordinates, and it shares
     * this fragment's callback.
     */
    public void showAttachmentInformation(int ID) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            AttachmentInfoFragment attFrag =  
                            AttachmentInfoFragment.newInstance(ID,fieldID,row,column);
            attFrag.setCallback(callback);
            attFrag.show(fm, "Information");
    }
    
    
    @Override
    public void onStart(){
    	super.onStart();

    }




}
