/*
 * Shows a dialog that lists MultiChoiceListItem rows with tick images and lets the user toggle
 * them while the owning MultiChoiceItem is enabled. newInstance stores the title and list in the
 * arguments. onCreate reads them back, onCreateView inflates the layout and removes the title bar,
 * and onStart sizes the window and wires the views. Taps flip the flags of the objects in listData
 * and rebind a fresh adapter. Done, cancel and itemSelected all close through the overriding
 * dismiss, which calls validate on the callback first.
 */
package uk.co.cyravan.assessoroffline.assessment.formitems.multichoiceitems;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.formitems.NomadFormItem;
import uk.co.cyravan.assessoroffline.assessment.formlog.MultiFieldDataItem;

/**
 * Dialog fragment showing a multi choice list
 */
public class MultiChoiceListBoxFragment extends DialogFragment {

	
	/**
	 * Screen widths in dp that pick the window size in setDialogSize: 600 and wider gets 75% of
	 * width and height, 321 to 599 gets 95% of both, and anything narrower gets full width.
	 */
	private static final int LOW_HIGH_WIDTH = 600;
	private static final int MED_WIDTH = 320;
	private NomadFormItem callback;
	private ArrayList<MultiChoiceListItem> listData;
	private View view;
	private String Title; 
	private Button done;
	private ListView selectItemList;
	private TextView title;

	/**
	 * Row and Column are unboxed by putInt, so passing null for either throws
	 * NullPointerException.
	 */
	public static final MultiChoiceListBoxFragment newInstance(String Title, String fieldID, ArrayList<MultiChoiceListItem> listData, Integer Row, Integer Column) {
		MultiChoiceListBoxFragment f = new MultiChoiceListBoxFragment();
		Bundle bdl = new Bundle(4);
		bdl.putString("FieldID", fieldID);
		bdl.putString("Title", Title);
		bdl.putSerializable("listData", listData);
		bdl.putInt("Row", Row);
		bdl.putInt("Column", Column);
		f.setArguments(bdl);
		
		return f;
	}

	/**
	 * Must be set before the dialog is created, or it closes at once. setUpUi casts it to
	 * MultiChoiceItem and dismiss calls validate on it.
	 */
	public void setCallback(MultiChoiceItem callback) {
		this.callback = callback;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Title = getArguments().getString("Title");
		listData = (ArrayList<MultiChoiceListItem>) getArguments().getSerializable("listData");
		// A dialog rebuilt by the system has no callback, because it is only set through
		// setCallback and not kept in the arguments, so it closes instead of running without one.
		if (callback == null) {
			// super.dismiss is called directly so the overriding dismiss, which would call
			// validate on the null callback, is skipped.
			super.dismiss();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		setUpUi();
	}

	/**
	 * Runs from onStart, after onCreateView has set view, so each lookup finds the inflated
	 * layout; it runs again on every restart, rebinding a fresh adapter and listeners.
	 */
	private void setUpUi() {
		setDialogSize();
		
		title = (TextView) view.findViewById(R.id.title);
		title.setText(Title);
		
		Dialog dialog = getDialog();

		// Cancelling by back press or outside touch routes through the overriding dismiss, so
		// validate runs on that path too.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dismiss();
			}
		});
		
		selectItemList = (ListView) view.findViewById(R.id.selectItemList);
		
		MultiChoiceListItemAdapter multiChoiceListItemAdapter = 
				new MultiChoiceListItemAdapter(getActivity(), R.id.item_name, listData);
		
		selectItemList.setAdapter(multiChoiceListItemAdapter);
		
		done = (Button) view.findViewById(R.id.done);	
		
		// When the owning item is disabled, Done gets no click listener and the list ignores taps,
		// so the dialog can only be closed by cancelling.
		if (((MultiChoiceItem)callback).isEnabled()) {	
			done.setOnClickListener (new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dismiss();				
				}
			});
			
			selectItemList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			   
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					 // The name is read back from the tapped row's text and matched by value, so
					 // every item sharing that name toggles together.
					 TextView itemNameView = (TextView)arg1.findViewById(R.id.item_name);
					 String itemName = itemNameView.getText().toString();
					 onListItemClick(itemName);
				}
			});
			
		} else {
			done.setBackgroundResource(R.drawable.action_unlock);
			selectItemList.setEnabled(false);
		}
	}
	
	public void onListItemClick(String itemName)
    {
            for(MultiChoiceListItem listItem : this.listData) {
            		if(listItem.getItemName().equals(itemName)) {
            			listItem.clicked();
            			resetData();
            		}
            }
    }
	
	/**
	 * Binding a new adapter makes every row redraw its tick image from the updated flags.
	 */
	private void resetData() {
		MultiChoiceListItemAdapter multiChoiceListItemAdapter = 
				new MultiChoiceListItemAdapter(getActivity(), R.id.item_name, listData);
		
		selectItemList.setAdapter(multiChoiceListItemAdapter);
				
		List<MultiFieldDataItem> newMultiData = new LinkedList<MultiFieldDataItem>();
				
		for(MultiChoiceListItem listItem : this.listData) {
        		if(listItem.isSelected()) {
        			newMultiData.add(listItem.getItem());
        		}
        }
	} 
	
	
	/**
	 * Closes through the overriding dismiss, so validate runs first.
	 */
	public void itemSelected(View v) {
		dismiss();
	}

	
	
	@Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.multi_choice_list_box_fragment,container);
		// The no-title feature must be requested before the dialog's content is set, which
		// DialogFragment does after this method returns.
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		return view;
       }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDialogSize();
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void setDialogSize() {
		Display display;
		// Display.getSize exists from API 13; older releases use the deprecated getWidth and
		// getHeight, with the same thresholds.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
			display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int totalWidth = size.x;
			int totalHeight = size.y;
			
			Resources r = getActivity().getResources();
			// For example, 1200 px at density 2.0 is 600 dp, which takes the first branch: a 900
			// px wide window at 75% of the height. Exactly 320 dp falls to the last branch, with
			// full width and 95% of the height.
			int totalWidthInDP = (int) (totalWidth / r.getDisplayMetrics().density);
			
			int width;
			int height;
			
			if(totalWidthInDP >= 600){
				width = (int)(totalWidth * 0.75);
				height = (int)(totalHeight * 0.75);
			}//if
			else if(totalWidthInDP > 320 && totalWidthInDP < LOW_HIGH_WIDTH){
				width = (int)(totalWidth * 0.95);
				height = (int)(totalHeight * 0.95);
			}//if
			else{
				width = totalWidth;
				height = (int)(totalHeight * 0.95);
			}//else
			
			getDialog().getWindow().setLayout(width, height);
		}//if
		else{
			display = getActivity().getWindowManager().getDefaultDisplay();
			@SuppressWarnings("deprecation")
			int totalWidth = display.getWidth();
			@SuppressWarnings("deprecation")
			int totalHeight = display.getHeight();
			
			Log.e("", "Tot Width: " + totalWidth);
			
			Resources r = getActivity().getResources();
			int totalWidthInDP = (int) (totalWidth / r.getDisplayMetrics().density);
			
			int width;
			int height;
			
			if(totalWidthInDP >= LOW_HIGH_WIDTH){
				width = (int)(totalWidth * 0.75);
				height = (int)(totalHeight * 0.75);
			}//if
			else if(totalWidthInDP > MED_WIDTH && totalWidthInDP < LOW_HIGH_WIDTH){
				width = (int)(totalWidth * 0.95);
				height = (int)(totalHeight * 0.95);
			}//if
			else{
				width = totalWidth;
				height = (int)(totalHeight * 0.95);
			}//else
			
			getDialog().getWindow().setLayout(width, height);
		}//else
	}

    @Override
    public void dismiss() {
            // Re-validate the owning form item before closing.
            callback.validate();
            super.dismiss();
    }

}
