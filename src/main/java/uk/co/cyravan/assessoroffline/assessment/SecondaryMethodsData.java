/*
 * Reads secondary-method rows, and support-method rows when that cursor has any, into
 * TempMethodHolder arrays for a sectioned list. Each holder takes the Description and method_ID
 * columns plus a selected flag from assessmentManager.checkIfSecondaryMethodSelected. Section 0 is
 * always "Secondary methods"; section 1, "Support methods", exists only when the support cursor
 * has rows. The constructor closes both cursors, so callers must not use them afterwards.
 */
package uk.co.cyravan.assessoroffline.assessment;

import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecondaryMethodsData {

    public final String TAG = SecondaryMethodsData.class.getSimpleName();


    String[] titles;
    TempMethodHolder[][] composerss;
    Cursor SecondaryMethodsCursor;
    Cursor SupportMethodsCursor;
    Assessment assessmentManager;
    /**
     * Decides whether a second section exists, and so the length of titles and composerss.
     */
    private boolean hasSupportMethods = false;

    List<TempMethodHolder> learners = new ArrayList<TempMethodHolder>();

    public SecondaryMethodsData(Cursor secondaryMethodsCursor, Cursor SupportMethodsCursor, Assessment assessmentManager) {



        SecondaryMethodsCursor = secondaryMethodsCursor;
        this.SupportMethodsCursor = SupportMethodsCursor;
        this.assessmentManager = assessmentManager;

        // Only the row count matters here, so an empty support cursor produces one section rather
        // than an empty second one.
        if (SupportMethodsCursor.getCount() > 0){
            hasSupportMethods = true;
        }

        if (hasSupportMethods){
            titles = new String[] { "Secondary methods", "Support methods"};

            // learners is still empty, so the inner arrays start with length 0; they are replaced
            // below by arrays sized to the cursor rows.
            composerss = new TempMethodHolder[2][learners.size()];
        }else{
            titles = new String[] { "Secondary methods"};

            composerss = new TempMethodHolder[1][learners.size()];
        }


        // The array is sized to the row count, so a cursor with no secondary rows still gives
        // section 0 as an empty list.
        TempMethodHolder[] tempArray = new TempMethodHolder[SecondaryMethodsCursor.getCount()];

        if (SecondaryMethodsCursor.getCount() > 0) {
            TempMethodHolder method;


            SecondaryMethodsCursor.moveToFirst();

            int counter = 0;
            while (!SecondaryMethodsCursor.isAfterLast()) {
                // Column indexes are looked up by name on every row, so the query must return
                // method_ID and Description columns.
                String ID = SecondaryMethodsCursor.getString(SecondaryMethodsCursor.getColumnIndex("method_ID"));
                String Description = SecondaryMethodsCursor.getString(SecondaryMethodsCursor.getColumnIndex("Description"));
                method = new TempMethodHolder(Description, ID, assessmentManager.checkIfSecondaryMethodSelected(ID));
                tempArray[counter] = method;
                SecondaryMethodsCursor.moveToNext();
                counter++;
            }
        }

        SecondaryMethodsCursor.close();

        composerss[0] = tempArray;

        if (hasSupportMethods) {

            tempArray = new TempMethodHolder[SupportMethodsCursor.getCount()];
            if (SupportMethodsCursor.getCount() > 0) {
                TempMethodHolder method;


                SupportMethodsCursor.moveToFirst();

                int counter = 0;
                while (!SupportMethodsCursor.isAfterLast()) {
                    String ID = SupportMethodsCursor.getString(SupportMethodsCursor.getColumnIndex("method_ID"));
                    String Description = SupportMethodsCursor.getString(SupportMethodsCursor.getColumnIndex("Description"));
                    // Support rows take their selected state from the same secondary-method check
                    // used above.
                    method = new TempMethodHolder(Description, ID, assessmentManager.checkIfSecondaryMethodSelected(ID));
                    tempArray[counter] = method;
                    SupportMethodsCursor.moveToNext();
                    counter++;
                }
            }
            composerss[1] = tempArray;
        }
        // The support cursor is closed even when it had no rows and was never read.
        SupportMethodsCursor.close();
    }

    public List<Pair<String, List<TempMethodHolder>>> getAllData() {
        List<Pair<String, List<TempMethodHolder>>> res = new ArrayList<Pair<String, List<TempMethodHolder>>>();

        for(int i = 0; i < titles.length; i++) {
            res.add(getOneSection(i));
        }

        return res;
    }


    public Pair<String, List<TempMethodHolder>> getOneSection(int index) {

        // index must be below titles.length, which is 1 or 2. The list returned by Arrays.asList
        // is a fixed-size view over the array.
        return new Pair<String, List<TempMethodHolder>>(titles[index], Arrays.asList(composerss[index]));
    }



}
