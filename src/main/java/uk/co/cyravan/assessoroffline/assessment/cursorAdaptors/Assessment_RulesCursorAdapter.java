/*
 * Shows the rules of a standard as selectable rows, each with up to three coloured count boxes.
 * updateRow reads the rule's identity, text and progress columns and draws the row as selected or
 * not according to the shared Assessment. It also sets a click listener that toggles the selection
 * through updateSelectedRules and redraws the row from the result. drawNumber turns Required,
 * Done, PendingMethodCount and the two completion flags into green, amber and red counts, then
 * chooses which boxes to show. Because selection state lives in the Assessment, rebinding a row
 * restores its look.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;
import uk.co.cyravan.assessoroffline.assessment.Assessment;
import uk.co.cyravan.assessoroffline.data.selectedRuleRecord;

public class Assessment_RulesCursorAdapter extends SimpleCursorAdapter {
	
	private Assessment assessment;
	Context app_context;
	/**
	 * Copied into every selectedRuleRecord built on click, so all rows of this adapter report the
	 * same standard.
	 */
	String StandardID = "";
	
	public Assessment_RulesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to, Context app_context, String StandardID, Assessment assessment) {
		super(context, layout, c, from, to);
		this.app_context = app_context;
		this.assessment = assessment;
		this.StandardID = StandardID;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor){
		super.bindView(view, context, cursor);
		updateRow(view, cursor, context);
	}
	
	private void updateRow(View view, Cursor cursor, Context context){
		final TextView RuleTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_title);
		final TextView UnitRef = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_ref);
		TextView RuleID = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_id);
		final LinearLayout backGround = (LinearLayout) view.findViewById(R.id.backGround);
				
		// Fixed positions: the cursor must hold the rule ID in column 0, the reference in column 7
		// and the title in column 14; the other values are found by column name.
		final String RuleIDString = cursor.getString(0);
		final String RuleTitleString = cursor.getString(14);
		final String RuleRefString = cursor.getString(7);
		final String ElementID = cursor.getString(cursor.getColumnIndex("ElementID"));
		final String UnitID = cursor.getString(cursor.getColumnIndex("UnitID"));		
		
		final TextView textGreen = (TextView) view.findViewById(R.id.textGreen);
		final TextView textAmber = (TextView) view.findViewById(R.id.textAmber);
		final TextView textRed = (TextView) view.findViewById(R.id.textRed);
		
		final LinearLayout leftTextHolder = (LinearLayout) view.findViewById(R.id.left_text_holder);
		final LinearLayout middleTextHolder = (LinearLayout) view.findViewById(R.id.middle_text_holder);
		final LinearLayout rightTextHolder = (LinearLayout) view.findViewById(R.id.right_text_holder);
		
		// Required and Done have no empty-string fallback, so they must hold integer text; an
		// empty value throws NumberFormatException.
		final Integer Required = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Required")));
		final Integer Done = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Done")));
		
		// The three values below treat an empty string as 0 before parsing, so an empty
		// RuleCompleted counts as not completed.
		String CompletedString = cursor.getString(cursor.getColumnIndex("RuleCompleted"));
		if (CompletedString.equalsIgnoreCase("")){
			CompletedString = "0";
		}
		final Integer Completed = Integer.parseInt(CompletedString);
		
		String RuleGroupCompletedString = cursor.getString(cursor.getColumnIndex("RuleGroupCompleted"));
		if (RuleGroupCompletedString.equalsIgnoreCase("")){
			RuleGroupCompletedString = "0";
		}
		final Integer RuleGroupCompleted = Integer.parseInt(RuleGroupCompletedString);
		
		String PendingMethodCountString = cursor.getString(cursor.getColumnIndex("PendingMethodCount"));
		if (PendingMethodCountString.equalsIgnoreCase("")){
			PendingMethodCountString = "0";
		}
		
		final Integer PendingMethodCount = Integer.parseInt(PendingMethodCountString);
		
		// Highlight and counts are set on every bind from the Assessment's state, because a reused
		// row may still show a previous rule's look.
		if (assessment.checkIfSelected(RuleIDString)){
			RuleTitle.setTypeface(null, Typeface.BOLD);
			UnitRef.setTypeface(null, Typeface.BOLD);
			backGround.setBackgroundResource(R.color.yellow);
			drawNumber(textGreen, textAmber, textRed, leftTextHolder, middleTextHolder, rightTextHolder, Required, Done, Completed, RuleGroupCompleted, PendingMethodCount, true);
		}else{
			RuleTitle.setTypeface(null, Typeface.NORMAL);
			UnitRef.setTypeface(null, Typeface.NORMAL);
			backGround.setBackgroundResource(R.color.White);
			drawNumber(textGreen, textAmber, textRed, leftTextHolder, middleTextHolder, rightTextHolder, Required, Done, Completed, RuleGroupCompleted, PendingMethodCount, false);
		}
		
		view.setClickable(true);
		// A new listener replaces the old one on each bind and captures this row's values. The
		// boolean from updateSelectedRules decides the redraw: true draws the selected look with
		// one extra green.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				selectedRuleRecord detailedRule = new selectedRuleRecord();
				detailedRule.ruleID = RuleIDString;
				detailedRule.elementID = ElementID;	
				detailedRule.unitID = UnitID;
				detailedRule.standardID = StandardID;
				
				if (assessment.updateSelectedRules(RuleIDString, RuleTitleString, detailedRule)){
					RuleTitle.setTypeface(null, Typeface.BOLD);
					UnitRef.setTypeface(null, Typeface.BOLD);
					backGround.setBackgroundResource(R.color.yellow);
					
					drawNumber(textGreen, textAmber, textRed, leftTextHolder, middleTextHolder, rightTextHolder, Required, Done, Completed, RuleGroupCompleted, PendingMethodCount, true);
				}else{
					RuleTitle.setTypeface(null, Typeface.NORMAL);
					UnitRef.setTypeface(null, Typeface.NORMAL);
					backGround.setBackgroundResource(R.color.White);
					
					drawNumber(textGreen, textAmber, textRed, leftTextHolder, middleTextHolder, rightTextHolder, Required, Done, Completed, RuleGroupCompleted, PendingMethodCount, false);
				}
				
			}
			
		});
		
		RuleTitle.setText(RuleTitleString);
		UnitRef.setText(RuleRefString);
		RuleID.setText(RuleIDString);
	}

	/**
	 * Counts over positions 1 to Required. A position within Done is green. When neither Completed
	 * nor RuleGroupCompleted is set, a later position is amber if it is within PendingMethodCount
	 * and red otherwise. With either flag set, only green is counted, and a Done above Required
	 * still gives at most Required greens.
	 */
	private void drawNumber(TextView textGreen, TextView textAmber, TextView textRed, LinearLayout leftTextHolder, LinearLayout middleTextHolder, LinearLayout rightTextHolder, Integer Required, Integer Done, Integer Completed, Integer RuleGroupCompleted, Integer PendingMethodCount, boolean update) {

		int green = 0;
		int amber = 0;
		int red = 0;
		
		// Example: Required 4, Done 1, PendingMethodCount 2 and both flags 0 make position 1
		// green, 2 amber, and 3 and 4 red, so green is 1, amber 1 and red 2.
		for (int x = 1; x <= Required; x++) {
			
			if (x <= PendingMethodCount && x > Done && Completed == 0 && RuleGroupCompleted == 0) {
				amber++;
			}

			if (x > PendingMethodCount && x > Done && Completed == 0 && RuleGroupCompleted == 0) {
				red++;
			}

			if (x <= Done) {
				green++;
			}		
		}
		
		// A selected rule counts one more as done, taken from red first, then amber
		if (update && green < Required){
			// Continuing the example with update true, green becomes 2, red 1 and amber stays 1.
			// When a completion flag is set, red and amber are 0, so only green rises; when green
			// already equals Required, nothing changes.
			green++;
			if (red > 0){
				red--;
			}else{
				if (red == 0 && amber > 0) {
					amber--;
				}
			}
			
			
		}
		
		// Boxes fill from the right. The right holder always shows the first colour present in the
		// order red, amber, green, and textRed carries it even when that colour is green or amber.
		// If all three counts are 0, as when Required is 0, all three boxes are hidden.
		if (red > 0 && amber > 0 && green > 0) {///////////////////////////////// Red + Amber + Green
			
			// With all three colours present, each box shows its own counter; the updated example
			// shows 1 on red, 1 on amber and 2 on green.
			textRed.setText("" + red);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			textAmber.setText("" + amber);
			textAmber.setVisibility(View.VISIBLE);
			middleTextHolder.setVisibility(View.VISIBLE);
			middleTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			textGreen.setText("" + green);
			textGreen.setVisibility(View.VISIBLE);
			leftTextHolder.setVisibility(View.VISIBLE);
			leftTextHolder.setBackgroundResource(R.color.ruleGreen);
			
			
		} else if (red > 0 && amber > 0 && green == 0) {//////////////////// Red + Amber 

			textRed.setText("" + red);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			textAmber.setText("" + amber);
			textAmber.setVisibility(View.VISIBLE);
			middleTextHolder.setVisibility(View.VISIBLE);
			middleTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			// Every branch sets the visibility of all three holders, because a reused row may
			// still show boxes from a previous rule.
			leftTextHolder.setVisibility(View.GONE);

		} else if (red > 0 && amber == 0 && green == 0) {///////////////// Red 

			textRed.setText("" + red);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			middleTextHolder.setVisibility(View.GONE);
			leftTextHolder.setVisibility(View.GONE);

		} else if (red == 0 && amber == 0 && green > 0) {////////////////Green

			// Only green: Required 3 and Done 3 give green 3, shown in textRed on a green
			// background in the right box.
			textRed.setText("" + green);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleGreen);
			
			middleTextHolder.setVisibility(View.GONE);
			leftTextHolder.setVisibility(View.GONE);
			
		} else if (red == 0 && amber > 0 && green == 0) {//////////////////////// Amber

			textRed.setText("" + amber);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			middleTextHolder.setVisibility(View.GONE);
			leftTextHolder.setVisibility(View.GONE);

		} else if (red == 0 && amber > 0 && green > 0) {///////////////////////Amber + Green

			// With two colours and no red, the right box shows amber and the middle box shows the
			// green count through textAmber.
			textRed.setText("" + amber);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleAmber);
			
			textAmber.setText("" + green);
			textAmber.setVisibility(View.VISIBLE);
			middleTextHolder.setVisibility(View.VISIBLE);
			middleTextHolder.setBackgroundResource(R.color.ruleGreen);
			
			leftTextHolder.setVisibility(View.GONE);

		} else if (red > 0 && amber == 0 && green > 0) {//////////////////// Red + Green

			textRed.setText("" + red);
			textRed.setVisibility(View.VISIBLE);
			rightTextHolder.setVisibility(View.VISIBLE);
			rightTextHolder.setBackgroundResource(R.color.ruleRed);
			
			// As in the amber and green case, textAmber carries the green count when only two
			// colours are present.
			textAmber.setText("" + green);
			textAmber.setVisibility(View.VISIBLE);
			middleTextHolder.setVisibility(View.VISIBLE);
			middleTextHolder.setBackgroundResource(R.color.ruleGreen);
			
			leftTextHolder.setVisibility(View.GONE);

		} else {

			// The seven branches above cover every other mix of zero and positive counts, and no
			// count goes below 0, so only all-zero counts reach this branch.
			rightTextHolder.setVisibility(View.GONE);
			middleTextHolder.setVisibility(View.GONE);
			leftTextHolder.setVisibility(View.GONE);
		}
		
	}
	
}
