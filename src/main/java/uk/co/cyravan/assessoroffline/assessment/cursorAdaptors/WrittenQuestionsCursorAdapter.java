/*
 * Binds written-question rows. Each row shows its question text and questionID from the cursor,
 * plus a running number derived from the cursor's position rather than from any column.
 */
package uk.co.cyravan.assessoroffline.assessment.cursorAdaptors;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import uk.co.cyravan.assessoroffline.R;

public class WrittenQuestionsCursorAdapter extends SimpleCursorAdapter {
    public WrittenQuestionsCursorAdapter(Context context, int layout, Cursor c,
                                           String[] from, int[] to, Context app_Context) {
        super(context, layout, c, from, to);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        updateRow(view, cursor, context);
    }


	private void updateRow(View view, Cursor cursor, Context context) {
        TextView WrittenQuestionID = (TextView) view.findViewById(R.id.questionID);
        TextView WrittenQuestionNumber = (TextView) view.findViewById(R.id.questionNumber);
        TextView WrittenQuestion = (TextView) view.findViewById(R.id.questionTitle);

        String WrittenQuestionString = cursor.getString(cursor.getColumnIndex("questionText"));
        // questionID is read as a string and placed in its view as-is, with no parsing.
        String WrittenQuestionIDString = cursor.getString(cursor.getColumnIndex("questionID"));

        // question numbers are 1-based cursor positions
        Integer temp = cursor
                .getPosition();
        // The cursor's first row sits at position 0 and is numbered 1, and the fifth at position 4
        // is numbered 5. Numbering follows the query's ordering, so a different sort renumbers the
        // questions.
        temp += 1;
        Integer questionNumber = temp;


        WrittenQuestionNumber.setText(""+questionNumber);
        WrittenQuestion.setText(WrittenQuestionString);
        WrittenQuestionID.setText(WrittenQuestionIDString);
    }
}
