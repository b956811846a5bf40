/*
 * Binds rule rows from a cursor and sums up each rule's required count as green, amber and red
 * counts, shown in up to three coloured boxes. newView inflates the row and caches its text views
 * and three holders in an ItemHolder tag. bindView reads the counts and completion flags, splits
 * the required number into the three colours, then fills the boxes starting from the right. When
 * fewer colours are present, the counts shift rightwards, so the name of a box's text view does
 * not say which colour it holds; its background does.
 */
package uk.co.cyravan.assessoroffline.progress;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class RulesCursorAdapter extends SimpleCursorAdapter {

	private LayoutInflater layoutInflater;
	private int layout;
	
	/**
	 * Cached views of one row, tagged on the row view so bindView avoids repeated findViewById
	 * calls.
	 */
	private static class ItemHolder {
		TextView RuleTitle;
		TextView UnitRef;
		TextView RuleID;
		
		TextView textGreen;
		TextView textAmber;
		TextView textRed;
	
		LinearLayout leftTextHolder;
		LinearLayout middleTextHolder;
		LinearLayout rightTextHolder;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final View view = layoutInflater.inflate(layout, parent, false);
		
		final TextView RuleTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_title);
		final TextView UnitRef = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_ref);
		final TextView RuleID = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_id);
		
		final TextView textGreen = (TextView) view.findViewById(R.id.textGreen);
		final TextView textAmber = (TextView) view.findViewById(R.id.textAmber);
		final TextView textRed = (TextView) view.findViewById(R.id.textRed);
		
		final LinearLayout leftTextHolder = (LinearLayout) view.findViewById(R.id.left_text_holder);
		final LinearLayout middleTextHolder = (LinearLayout) view.findViewById(R.id.middle_text_holder);
		final LinearLayout rightTextHolder = (LinearLayout) view.findViewById(R.id.right_text_holder);
		
		final ItemHolder holder = new ItemHolder();
		holder.RuleTitle = RuleTitle;
		holder.UnitRef = UnitRef;
		holder.RuleID = RuleID;
		
		holder.textGreen = textGreen;
		holder.textAmber = textAmber;
		holder.textRed = textRed;
		
		holder.leftTextHolder = leftTextHolder;
		holder.middleTextHolder = middleTextHolder;
		holder.rightTextHolder = rightTextHolder;

		view.setTag(holder);
		return view;
	}

	public RulesCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);

		this.layout = layout;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final ItemHolder holder = (ItemHolder) view.getTag();
		
		// ID, title and reference are read by the fixed column positions 0, 14 and 7, so the query
		// feeding this adapter must keep that column order.
		final String RuleIDString = cursor.getString(0);
		String RuleTitleString = cursor.getString(14);
		String RuleRefString = cursor.getString(7);
		// Required and Done must hold integer text: unlike the three columns below, they get no
		// empty-string default, and Integer.parseInt throws on empty text.
		Integer Required = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Required")));
		Integer Done = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Done")));
		String CompletedString = cursor.getString(cursor.getColumnIndex("RuleCompleted"));
		// An empty value is read as 0, which is the value that lets amber and red counts appear in
		// the loop below.
		if (CompletedString.equalsIgnoreCase("")) {
			CompletedString="0";
		}
		Integer Completed = Integer.parseInt(CompletedString);
		String RuleGroupCompletedString = cursor.getString(cursor.getColumnIndex("RuleGroupCompleted"));
		if (RuleGroupCompletedString.equalsIgnoreCase("")) {
			RuleGroupCompletedString="0";
		}
		Integer RuleGroupCompleted = Integer.parseInt(RuleGroupCompletedString);
		String PendingMethodCountString = cursor.getString(cursor.getColumnIndex("PendingMethodCount"));
		if (PendingMethodCountString.equalsIgnoreCase("")) {
			PendingMethodCountString="0";
		}
		Integer PendingMethodCount = Integer.parseInt(PendingMethodCountString);
		
		int green = 0;
		int amber = 0;
		int red = 0;
		
		// Each slot from 1 to Required falls into at most one colour. It is green while x is at
		// most Done; otherwise, and only when both completion flags are 0, it is amber up to
		// PendingMethodCount and red beyond it. For example, Required 5, Done 2, Pending 3 with
		// both flags 0 gives green 2, amber 1 and red 2; with RuleCompleted 1 the same row gives
		// green 2 only.
		for ( int x=1; x<=Required.intValue(); x++) {
			
			if ( (x<=PendingMethodCount.intValue()) && (x>Done.intValue()) && (Completed.intValue()==0) && (RuleGroupCompleted.intValue()==0) ) {
				amber++;
			}
			
			if ( (x>PendingMethodCount.intValue()) && (x>Done.intValue()) && (Completed.intValue()==0) && (RuleGroupCompleted.intValue()==0)  ) {
				red++;
			}
		
			if (x<=Done.intValue()) {
				green++;
			}
			
		}
		
		// All three boxes start hidden because recycled row views keep their previous visibility.
		// If every count is 0, no branch below matches and the row shows no box.
		holder.rightTextHolder.setVisibility(View.GONE);
		holder.middleTextHolder.setVisibility(View.GONE);
		holder.leftTextHolder.setVisibility(View.GONE);
		// With all three counts present, the boxes fill right to left as red, amber, green.
		if ( (red>0) && (amber>0) && (green>0) ) {
			// Show counts R, A, G
			holder.textRed.setText(Integer.toString(red));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			holder.textAmber.setText(Integer.toString(amber));
			holder.textAmber.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			holder.textGreen.setText(Integer.toString(green));
			holder.textGreen.setVisibility(View.VISIBLE);
			holder.leftTextHolder.setVisibility(View.VISIBLE);
			holder.leftTextHolder.setBackgroundResource(R.color.ruleGreen);
		} else if ( (red>0) && (amber>0) && (green==0) ) {
			// Show counts R, A
			holder.textRed.setText(Integer.toString(red));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			holder.textAmber.setText(Integer.toString(amber));
			holder.textAmber.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			holder.leftTextHolder.setVisibility(View.GONE);
		} else if ( (red>0) && (amber==0) && (green==0) ) {
			// Show count R
			holder.textRed.setText(Integer.toString(red));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
		
			holder.middleTextHolder.setVisibility(View.GONE);
			holder.leftTextHolder.setVisibility(View.GONE);
			
		} else if ( (red==0) && (amber==0) && (green>0) ) {
			// Show count G
			holder.textRed.setText(Integer.toString(green));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleGreen);
		
			holder.middleTextHolder.setVisibility(View.GONE);
			holder.leftTextHolder.setVisibility(View.GONE);
			
		} else if ( (red==0) && (amber>0) && (green==0) ) {
			// Show count A
			holder.textRed.setText(Integer.toString(amber));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleAmber);
		
			holder.middleTextHolder.setVisibility(View.GONE);
			holder.leftTextHolder.setVisibility(View.GONE);
			
		} else if ( (red==0) && (amber>0) && (green>0) ) {
			// Show counts A, G
			holder.textRed.setText(Integer.toString(amber));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			holder.textAmber.setText(Integer.toString(green));
			holder.textAmber.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setBackgroundResource(R.color.ruleGreen);
		
			holder.leftTextHolder.setVisibility(View.GONE);
		} else if ( (red>0) && (amber==0) && (green>0) ) {
			// Show counts R, G
			holder.textRed.setText(Integer.toString(red));
			holder.textRed.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setVisibility(View.VISIBLE);
			holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			holder.textAmber.setText(Integer.toString(green));
			holder.textAmber.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setVisibility(View.VISIBLE);
			holder.middleTextHolder.setBackgroundResource(R.color.ruleGreen);
		
			holder.leftTextHolder.setVisibility(View.GONE);
		}
		
		holder.RuleTitle.setText(RuleTitleString);
		holder.UnitRef.setText(RuleRefString);
		holder.RuleID.setText(RuleIDString);
		
	}

}
