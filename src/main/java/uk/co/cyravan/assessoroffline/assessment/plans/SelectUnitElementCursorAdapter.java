/*
 * Renders unit and element records as an indented list and highlights each row whose record ID
 * appears in the caller's selection list. Rows are recycled through a view holder stored in the
 * row's tag. Type 0 records are drawn bold with a small indent and type 1 records plain with a
 * deeper one. Each time a row is drawn, the selection list is scanned again.
 */
package uk.co.cyravan.assessoroffline.assessment.plans;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.R;

public class SelectUnitElementCursorAdapter extends ArrayAdapter<UnitElementRecord> {
    private Context context;
    private int layoutResourceId;
    private UnitElementRecord data[] = null;
    private FieldHolder holder;
    /**
     * The caller's list is stored by reference, so changes the caller makes to it show up the next
     * time rows are drawn.
     */
    private List<UnitElementRecord> selectedUnits;

    public SelectUnitElementCursorAdapter(Context context, int layoutResourceId,
                                          UnitElementRecord[] data, List<UnitElementRecord> selectedUnitsElements) {
        super(context, layoutResourceId, data);
        this.data = data;
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.selectedUnits = selectedUnitsElements;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        holder = null;

        // A row is only inflated and given a holder when no recycled view is offered, which saves
        // repeated findViewById calls.
        if (row == null) {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new FieldHolder();
            holder.txtTitle = (TextView)row.findViewById(R.id.unitElementTitle);

            row.setTag(holder);
        }
        else {
            holder = (FieldHolder)row.getTag();
        }

        UnitElementRecord record = data[position];

        // Type 0 gets a 10 dp indent in bold and type 1 a 30 dp indent in normal weight. Both show
        // the text as "[" + display ID + "] " + title.
        if(record.getType() == 0){
            holder.txtTitle.setPadding((int) NomadUtility.convertDpToPixel(10, getContext()), 0, 0, 0);
            holder.txtTitle.setTypeface(null, Typeface.BOLD);
            holder.txtTitle.setText("["+record.getDisplayID()+"] "+record.getTitle());
        }else if (record.getType() == 1){
            holder.txtTitle.setPadding((int) NomadUtility.convertDpToPixel(30, getContext()), 0, 0, 0);
            holder.txtTitle.setTypeface(null, Typeface.NORMAL);
            holder.txtTitle.setText("["+record.getDisplayID()+"] "+record.getTitle());
        }

        // The row is reset to white first because a recycled row may still carry the highlight of
        // an earlier record.
        row.setBackgroundColor(Color.parseColor("#FFFFFF"));

        for(UnitElementRecord selectedRecord : selectedUnits){
            // IDs are compared with equals, so a different record object with the same ID still
            // matches. The loop stops at the first match.
            if(record.getID().equals(selectedRecord.getID())){
                row.setBackgroundColor(Color.parseColor("#F2F21B"));
                break;
            }
        }

        return row;
    }

    static class FieldHolder
    {
        TextView txtTitle;
    }

}
