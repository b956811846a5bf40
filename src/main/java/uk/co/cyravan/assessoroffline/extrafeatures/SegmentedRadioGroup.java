/*
 * Turns a horizontal RadioGroup into a segmented control by restyling its RadioButtons once, after
 * inflation. The constructors only store drawable and colour resource IDs, and subclasses pass
 * their own set through the protected constructor. changeButtonsImages first finds the first and
 * last shown RadioButton. It then gives each shown button a left, middle or right background and a
 * checked/unchecked text colour. Buttons added, hidden or shown after inflation keep whatever
 * styling they had.
 */
package uk.co.cyravan.assessoroffline.extrafeatures;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import uk.co.cyravan.assessoroffline.R;

/**
 * RadioGroup that shows its RadioButtons side by side as one segmented control: the checked
 * segment is white with blue text, the others blue with white text.
 */
public class SegmentedRadioGroup extends RadioGroup {

    private final int leftSegment;
    private final int middleSegment;
    private final int rightSegment;
    private final int checkedTextColor;
    private final int uncheckedTextColor;

    /**
     * Used for XML inflation, with the default drawables and colours.
     */
    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        this(context, attrs, R.drawable.segment_left, R.drawable.segment_middle,
                R.drawable.segment_right, R.color.nomadblue, R.color.White);
    }

    protected SegmentedRadioGroup(Context context, AttributeSet attrs, int leftSegment,
            int middleSegment, int rightSegment, int checkedTextColor, int uncheckedTextColor) {
        super(context, attrs);
        // Horizontal, so the segments sit side by side.
        setOrientation(HORIZONTAL);
        this.leftSegment = leftSegment;
        this.middleSegment = middleSegment;
        this.rightSegment = rightSegment;
        this.checkedTextColor = checkedTextColor;
        this.uncheckedTextColor = uncheckedTextColor;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        changeButtonsImages();
    }

    /**
     * Gives each shown RadioButton the background of its place: left, middle or right.
     */
    private void changeButtonsImages() {
        // These are child indices, not counts. Children that are not RadioButtons, or are GONE,
        // are skipped so they cannot become an end. For children [A, divider, B gone, C], first is
        // 0 and last is 3, so A gets the left background and C the right.
        int last = -1;
        int first = -1;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof RadioButton && child.getVisibility() != View.GONE) {
                if (first < 0) {
                    first = i;
                }
                last = i;
            }
        }
        // The first matching state wins: a checked button gets checkedTextColor, and the empty
        // state set catches every other button.
        ColorStateList textColors = new ColorStateList(
                new int[][] { { android.R.attr.state_checked }, {} },
                new int[] { getResources().getColor(checkedTextColor),
                        getResources().getColor(uncheckedTextColor) });
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof RadioButton) || child.getVisibility() == View.GONE) {
                continue;
            }
            RadioButton button = (RadioButton) child;
            // Removes the radio circle, leaving the background and text as the whole segment.
            button.setButtonDrawable(null);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(textColors);
            // A single shown button is both first and last, so it falls through to the middle
            // background; with two shown buttons, one gets left and the other right.
            if (i == first && i != last) {
                button.setBackgroundResource(leftSegment);
            } else if (i == last && i != first) {
                button.setBackgroundResource(rightSegment);
            } else {
                button.setBackgroundResource(middleSegment);
            }
        }
    }
}
