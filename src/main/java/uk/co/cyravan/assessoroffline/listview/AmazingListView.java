package uk.co.cyravan.assessoroffline.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView for an AmazingAdapter. The adapter draws the section headers inside the rows.
 */
public class AmazingListView extends ListView {

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
