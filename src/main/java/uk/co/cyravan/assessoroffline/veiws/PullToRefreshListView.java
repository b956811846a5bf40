package uk.co.cyravan.assessoroffline.veiws;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView whose refresh is reported through OnRefreshListener.
 */
public class PullToRefreshListView extends ListView {

    /**
     * Told when a refresh has been done.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
