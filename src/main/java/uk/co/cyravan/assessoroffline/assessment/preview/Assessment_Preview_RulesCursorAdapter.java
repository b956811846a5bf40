/*
 * Binds rule rows from a cursor into a list. Each row shows a rule's title, reference and ID, plus
 * up to three coloured count boxes. newView inflates the layout and caches its views in an
 * ItemHolder set as the view tag. bindView reads that tag back, parses the required, done and
 * pending counts, and sorts the required slots into green, amber and red. It then shows or hides
 * the boxes, filling them from the right. Whenever any count is non-zero, the right box carries
 * the first non-zero colour in the order red, amber, green.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class Assessment_Preview_RulesCursorAdapter extends SimpleCursorAdapter {

    /**
     * Layout resource id inflated for every new row.
     */
    private int layout;
    private LayoutInflater layoutInflater;

    /**
     * Caches the row's views so bindView skips repeated lookups. The names do not fix the colour:
     * textRed always sits in the right box, and textAmber sits in the middle box, whatever count
     * they show.
     */
    private static class ItemHolder {
        private TextView RuleTitle;
        private TextView UnitRef;
        private TextView RuleID;

        private TextView textRed;
        private TextView textAmber;
        private TextView textGreen;
        private LinearLayout leftTextHolder;
        private LinearLayout middleTextHolder;
        private LinearLayout rightTextHolder;
    }

    public Assessment_Preview_RulesCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to);
        this.layout = layout;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // With attachToRoot set to false the row is returned unattached, and the list adds it to
        // the parent itself.
        View view = layoutInflater.inflate(layout, parent, false);

        TextView RuleTitle = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_title);
        TextView UnitRef = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_ref);
        TextView RuleID = (TextView) view.findViewById(R.id.gap_anaylsis_row_rule_id);

        TextView textGreen = (TextView) view.findViewById(R.id.textGreen);
        TextView textAmber = (TextView) view.findViewById(R.id.textAmber);
        TextView textRed = (TextView) view.findViewById(R.id.textRed);

        LinearLayout leftTextHolder = (LinearLayout) view.findViewById(R.id.left_text_holder);
        LinearLayout middleTextHolder = (LinearLayout) view.findViewById(R.id.middle_text_holder);
        LinearLayout rightTextHolder = (LinearLayout) view.findViewById(R.id.right_text_holder);

        ItemHolder holder = new ItemHolder();

        holder.RuleTitle = RuleTitle;
        holder.UnitRef = UnitRef;
        holder.RuleID = RuleID;

        holder.textGreen = textGreen;
        holder.textAmber = textAmber;
        holder.textRed = textRed;

        holder.leftTextHolder = leftTextHolder;
        holder.middleTextHolder = middleTextHolder;
        holder.rightTextHolder = rightTextHolder;

        // bindView casts this tag back to ItemHolder, so it only works on views created by
        // newView.
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ItemHolder holder = (ItemHolder) view.getTag();

        // Columns 0, 14 and 7 are read by position, so the query must keep the values shown as
        // rule ID, title and reference at those indexes.
        String RuleIDString = cursor.getString(0);

        String RuleTitleString = cursor.getString(14);

        String RuleRefString = cursor.getString(7);
        // Required and Done are parsed as they come, so an empty or non-numeric string makes
        // parseInt throw NumberFormatException.
        Integer Required = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Required")));
        Integer Done = Integer.parseInt(cursor.getString(cursor.getColumnIndex("Done")));

        String CompletedString = cursor.getString(cursor.getColumnIndex("RuleCompleted"));
        // An empty value is read as 0, which the tally loop treats as not completed. The same rule
        // applies to the two values below.
        if (CompletedString.equalsIgnoreCase("")) {
            CompletedString = "0";
        }
        Integer Completed = Integer.parseInt(CompletedString);

        String RuleGroupCompletedString = cursor.getString(cursor.getColumnIndex("RuleGroupCompleted"));
        if (RuleGroupCompletedString.equalsIgnoreCase("")) {
            RuleGroupCompletedString = "0";
        }
        Integer RuleGroupCompleted = Integer.parseInt(RuleGroupCompletedString);

        String PendingMethodCountString = cursor.getString(cursor.getColumnIndex("PendingMethodCount"));
        if (PendingMethodCountString.equalsIgnoreCase("")) {
            PendingMethodCountString = "0";
        }
        Integer PendingMethodCount = Integer.parseInt(PendingMethodCountString);

        // Slot x counts green if x <= Done. A slot above Done counts only while both the rule and
        // its group are uncompleted: amber if x <= PendingMethodCount, red if it is higher.
        // Example: Required 5, Done 2, Pending 3 and both flags 0 give green for 1 and 2, amber
        // for 3 and red for 4 and 5, so the totals are green 2, amber 1, red 2. If either flag is
        // non-zero, slots above Done add nothing.
        int green = 0;
        int amber = 0;
        int red = 0;
        // When Required is 0 or negative the loop never runs, all three counts stay 0, and the
        // final else hides every box.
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

        // Every branch sets the visibility of all three holders. This matters because a reused row
        // still carries the previous row's visibility and colours.
        if (red > 0 && amber > 0 && green > 0) {

            // Red
            holder.textRed.setText("" + red);
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
            // Amber
            holder.textAmber.setText("" + amber);
            holder.textAmber.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setBackgroundResource(R.color.ruleAmber);
            // Green
            holder.textGreen.setText("" + green);
            holder.textGreen.setVisibility(View.VISIBLE);
            holder.leftTextHolder.setVisibility(View.VISIBLE);
            holder.leftTextHolder.setBackgroundResource(R.color.ruleGreen);
        } else if (red > 0 && amber > 0 && green == 0) {

            // Red
            holder.textRed.setText("" + red);
            // Red and amber with no green: the two right boxes are used and the left box is
            // hidden.
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
            // Amber
            holder.textAmber.setText("" + amber);
            holder.textAmber.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setBackgroundResource(R.color.ruleAmber);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else if (red > 0 && amber == 0 && green == 0) {

            // Red
            holder.textRed.setText("" + red);
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
            // Amber
            holder.middleTextHolder.setVisibility(View.GONE);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else if (red == 0 && amber == 0 && green > 0) {

            // Red
            holder.textRed.setText("" + green);
            // Only green slots: the green count goes into the right box, whose text view is
            // textRed, painted with the green background.
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleGreen);
            // Amber
            holder.middleTextHolder.setVisibility(View.GONE);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else if (red == 0 && amber > 0 && green == 0) {

            // Red
            holder.textRed.setText("" + amber);
            // Only amber slots: the amber count takes the right box with the amber background.
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleAmber);
            // Amber
            holder.middleTextHolder.setVisibility(View.GONE);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else if (red == 0 && amber > 0 && green > 0) {

            // Red
            holder.textRed.setText("" + amber);
            // Amber and green with no red: amber moves into the right box and green into the
            // middle box, so the middle box's textAmber shows the green count.
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleAmber);
            // Amber
            holder.textAmber.setText("" + green);
            holder.textAmber.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setBackgroundResource(R.color.ruleGreen);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else if (red > 0 && amber == 0 && green > 0) {

            // Red
            holder.textRed.setText("" + red);
            // Red and green with no amber: green moves into the middle box, so no gap is left
            // between the shown boxes.
            holder.textRed.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setVisibility(View.VISIBLE);
            holder.rightTextHolder.setBackgroundResource(R.color.ruleRed);
            // Amber
            holder.textAmber.setText("" + green);
            holder.textAmber.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setVisibility(View.VISIBLE);
            holder.middleTextHolder.setBackgroundResource(R.color.ruleGreen);
            // Green
            holder.leftTextHolder.setVisibility(View.GONE);
        } else {

            // Reached only when all three counts are 0. Examples are Required 0, or a rule or
            // group marked completed with Done 0.
            holder.rightTextHolder.setVisibility(View.GONE);
            holder.middleTextHolder.setVisibility(View.GONE);
            holder.leftTextHolder.setVisibility(View.GONE);
        }

        // Prefixing "" turns a null cursor value into the text "null" instead of passing null to
        // setText.
        holder.RuleTitle.setText("" + RuleTitleString);
        holder.UnitRef.setText("" + RuleRefString);
        holder.RuleID.setText("" + RuleIDString);

    }

}
