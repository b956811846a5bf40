package uk.co.cyravan.assessoroffline.extrafeatures;

import android.content.Context;
import android.util.AttributeSet;

import uk.co.cyravan.assessoroffline.R;

/**
 * Segmented control in the other colour scheme: the checked segment is blue with white text, the
 * others white with blue text.
 */
public class SegmentedRadioGroupInverted extends SegmentedRadioGroup {

    public SegmentedRadioGroupInverted(Context context, AttributeSet attrs) {
        super(context, attrs, R.drawable.segment_inverted_left, R.drawable.segment_inverted_middle,
                R.drawable.segment_inverted_right, R.color.White, R.color.nomadblue);
    }
}
