/*
 * Reads and writes forms, logs and their link tables in the app's SQLCipher database for offline
 * assessment work. The constructor makes sure the native cipher libraries are loaded and the
 * database file is open, and each later method runs one query or statement through the adapter's
 * database handle. The array-returning readers copy cursor rows into FormXMLData or LogXMLData and
 * close the cursor themselves. The Cursor-returning methods hand the open cursor to the caller.
 * saveXML is the write path for an edited log: it updates an existing row or passes a new one to
 * AssessmentPlansDAO.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import uk.co.cyravan.assessoroffline.assessment.formlog.NomadLog;
import uk.co.cyravan.assessoroffline.formsAndLogs.FormXMLData;
import uk.co.cyravan.assessoroffline.formsAndLogs.LogXMLData;

/**
 * Several methods splice the caller's table and column names straight into SQL, so those arguments
 * must name real tables and columns; only the id values are bound as parameters.
 */
public class FormAndLogDAO {
    /**
     * Adapter whose getDB() handle backs every query here; it is obtained, and opened if needed,
     * in the constructor, so methods assume it is ready.
     */
    private OneFileDbAdapter DBAdapter;
    /**
     * Kept to reload native libraries, to locate the database file and to build the
     * AssessmentPlansDAO that saveXML uses for new logs.
     */
    private Context context;
    private final String TAG = "FormAndLogsDAO";

    //Constructor.
    public FormAndLogDAO(Context context){
        this.context = context;
        try{
            // An UnsatisfiedLinkError here means the SQLCipher native libraries are not loaded
            // yet; the catch loads them and retries once.
            DBAdapter = OneFileDbAdapter.getInstance(context);
        } catch(java.lang.UnsatisfiedLinkError e){
            Log.i(TAG, "Loading C libraries");
            SQLiteDatabase.loadLibs(context);
            DBAdapter = OneFileDbAdapter.getInstance(context);
        }
        // Opens the file only when the adapter reports it closed, so an already open connection is
        // reused rather than reopened.
        if(!DBAdapter.isOpen()){
            openDBConnection();
        }
    }

    //Opens connection to our SQLcipher database that stores all the OneFile data
    private void openDBConnection(){
        try{
            // The database lives at onefile.db inside the app's private files directory; both
            // branches build the same path.
            String tempPath=context.getFilesDir()+"/onefile.db";
            DBAdapter.openDatabase(tempPath);
        }catch(java.lang.UnsatisfiedLinkError e){
            Log.i(TAG, "Loading C libraries");
            // Same recovery as the constructor: load the native libraries, then retry the open
            // with the identical path.
            SQLiteDatabase.loadLibs(context);
            String tempPath=context.getFilesDir()+"/onefile.db";
            DBAdapter.openDatabase(tempPath);
        }
    }

    //Retrieves the forms attached through the given table to the given plan.
    //Returns null when there are none.
    public FormXMLData[] getFormsFromDB(Integer userID, String tableName, String columnPrefix){

        //Building the query string.
        String[] args = {Integer.toString(userID)};
        // Joins on both form_id and server_id so a form matches only link rows from the same
        // server. The id is bound to the caller-named column, e.g. columnPrefix
        // "assessment_plan_id" gives WHERE x.assessment_plan_id = ?.
        String formsQuery = "SELECT f._id, f.form_id, f.formXML, f.server_id, f.title, f.publish_option_id FROM forms f INNER JOIN " + tableName + " x ON f.form_id = x.form_id " +
                "AND f.server_id = x.server_id " +
                "WHERE x." + columnPrefix + " = ? " ;


        Cursor cursor = DBAdapter.getDB().rawQuery(formsQuery, args);
        //If there are forms in the database which match that assessment plan, then we can save all those
        //forms individually, saving them as an array of FormXMLData
        FormXMLData[] itemsArray = null;
        // With zero rows the method returns null, not an empty array, so callers must null-check.
        if(cursor.getCount() > 0)
        {
            itemsArray =  new FormXMLData[cursor.getCount()];
            // The array is sized from getCount(), and each pass advances the cursor from its start
            // position before the first row, so iteration x reads row x. Three rows mean three
            // moveToNext calls.
            for(int x = 0; x < itemsArray.length; x++)
            {
                itemsArray[x] = new FormXMLData();
                cursor.moveToNext();
                itemsArray[x].setFormID(cursor.getInt(cursor.getColumnIndex("form_id")));
                itemsArray[x].setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
                itemsArray[x].setXMLCode(cursor.getString(cursor.getColumnIndex("formXML")));
                itemsArray[x].setLocalID(cursor.getInt(cursor.getColumnIndex("_id")));
                itemsArray[x].setFormTitle(cursor.getString(cursor.getColumnIndex("title")));
                // The id used in the WHERE clause is also stored as each form's action plan id.
                itemsArray[x].setActionPlanID(userID);
                itemsArray[x].setPublishOptionID(cursor.getInt(cursor.getColumnIndex("publish_option_id")));
            }
            cursor.close();
        }else
        {
            cursor.close();
        }
        return itemsArray;
    }

    //Retrieves the logs attached through the given table to the given plan.
    //Returns null when there are none.
    public LogXMLData[] getLogsFromDB(Integer actionPlanId, String secondTable, String secondTableConstraintColumn, Boolean formLog){
        Cursor cursor;
        LogXMLData[] itemsArray = null;
        //Building the query string.
        String[] args = {Integer.toString(actionPlanId)};
        // Logs join their link table on l._id = x.log_id plus server_id. Link rows still holding a
        // log_id of -1 from addRowToAssessmentPlanTasksTable match no log.
        String logsQuery = "SELECT l._id, l.form_id, l.logXML, l.server_id, l.type_id, l.name FROM logs l "+
                "INNER JOIN " + secondTable + " x ON l._id = x.log_id " +
                "AND l.server_id = x.server_id " +
                "WHERE x."+ secondTableConstraintColumn +" = ? ";


        cursor = DBAdapter.getDB().rawQuery(logsQuery, args);

        //If there are logs to retrieve
        if(cursor.getCount() > 0)
        {
            itemsArray =  new LogXMLData[cursor.getCount()];
            for(int x = 0; x < itemsArray.length; x++)
            {
                itemsArray[x] = new LogXMLData();
                cursor.moveToNext();
                itemsArray[x].setFormID(cursor.getInt(cursor.getColumnIndex("form_id")));
                itemsArray[x].setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
                itemsArray[x].setXMLCode(cursor.getString(cursor.getColumnIndex("logXML")));
                itemsArray[x].setLocalID(cursor.getInt(cursor.getColumnIndex("_id")));
                itemsArray[x].setTypeID(cursor.getInt(cursor.getColumnIndex("type_id")));
                itemsArray[x].setName(cursor.getString(cursor.getColumnIndex("name")));
                // Every returned log carries the id that was queried, not a value read from the
                // row.
                itemsArray[x].setActionPlanId(actionPlanId);
            }

            cursor.close();
        }else
        {
            cursor.close();
        }


        return itemsArray;
    }

    //Method responsible for taking the updated XML data that is generated once a user has opened a form.
    //An existing log is updated in place; otherwise a new log is created with the correct associations.
    public void saveXML(String xml, NomadLog nL, String communityOrLearnerLogs, String secondTableConstraintColumn, String assesOrRevTableName, Integer currUserID){
        String[] args = null;
        String logsCounterQuery = null;
        SQLiteStatement SQLState = null;

        // A local id of -1 marks a log that has never been saved. For example, -1 takes the create
        // path below, while 12 takes this path and targets the row whose _id is 12.
        if(nL.getLocalID() != -1){
            //First we need to see if the log we are talking about is already saved locally.
            args = new String[1];
            args[0] = Integer.toString(nL.getLocalID());
            logsCounterQuery = "SELECT COUNT(*) FROM logs WHERE _id = ? ";

            //Create a cursor on our database query.
            Cursor counterCursor = DBAdapter.getDB().rawQuery(logsCounterQuery, args);

            //If there is already an entry, then we can just update
            if(counterCursor.getCount() > 0){
                // Rewrites only the XML and the title of the existing log row; form, server and
                // type columns are left as stored.
                String updateLogsStatement2 = "UPDATE logs SET logXML = ?, log_title = ? "+
                        "WHERE _id = ?";

                SQLState = DBAdapter.getDB().compileStatement(updateLogsStatement2);

                SQLState.bindString(1, xml);

                SQLState.bindString(2, nL.getName());
                SQLState.bindLong(3, nL.getLocalID());
                SQLState.execute();
                SQLState.close();

                // Only custom-data logs have sync and rejection flags and feedback. Other link
                // tables get just the logs row update.
                if(communityOrLearnerLogs.equals("custom_data_logs_table")){
                    String updateCustomFromsTable = "UPDATE custom_data_logs_table SET sync_ready = ?, rejected = ? WHERE log_id = ?";
                    SQLState = DBAdapter.getDB().compileStatement(updateCustomFromsTable);
                    // The boolean flag is stored as 1 or 0 through uploadReadyBooleanToInt.
                    SQLState.bindLong(1, uploadReadyBooleanToInt(nL.getUploadReady()));
                    SQLState.bindLong(2, nL.getRejected());
                    SQLState.bindLong(3, nL.getLocalID());
                    SQLState.execute();
                    SQLState.close();
                    // Feedback is written only when the log says it has custom-data form feedback.
                    // saveComments itself ignores ids 0 and -1.
                    if(nL.getHasCustomDataFormFeedback()){
                        saveComments(nL.getIVID(), nL.getIVFeedback(), nL.getUserID(), nL.getUserFeeback(), nL.getLocalID());
                    }
                }


            }
            // The counting cursor is closed on this path whether or not the update branch ran.
            counterCursor.close();
            //Otherwise we need to create something new
        }else{
            // Builds a LogXMLData from the NomadLog and the new XML so AssessmentPlansDAO can
            // insert it with its links. Its local id stays -1 here.
            LogXMLData temp = new LogXMLData();

            temp.setActionPlanId(nL.getActionPlanID());
            temp.setFormID(nL.getFormID());
            temp.setName(nL.getName());
            temp.setServerID(nL.getServerID());
            temp.setTypeID(nL.getTypeID());
            temp.setXMLCode(xml);
            temp.setLocalID(nL.getLocalID());
            temp.setLearnerID(nL.getLearnerID());
            // The feedback, message ids, upload flag and rejection are copied only for custom-data
            // logs, mirroring the update path.
            if(communityOrLearnerLogs.equals("custom_data_logs_table")){
                temp.setIVMessage(nL.getIVFeedback());
                temp.setIVMessageID(nL.getIVID());
                temp.setUserMessage(nL.getUserFeeback());
                temp.setUserMessageID(nL.getUserID());
                temp.setUplaodReady(nL.getUploadReady());
                temp.setRejected(nL.getRejected());
            }
            AssessmentPlansDAO DAO = new AssessmentPlansDAO(context);
            // The same table, column and table-name arguments are passed through, so the new log
            // is linked the same way the update path would find it.
            DAO.createNewLog(temp, communityOrLearnerLogs, secondTableConstraintColumn, assesOrRevTableName, currUserID);

        }

    }

    //Checks whether the given table holds any rows for the learner.
    public Boolean learnerFormsExist(Integer userID, String tableName){
        //Building the query string.
        String[] args = {Integer.toString(userID)};
        // The named table must have _id and learner_id columns; only the row count is used.
        String learnerPlansExistsQuery = "SELECT t._id FROM "+ tableName+" t WHERE t.learner_id = ?";
        Cursor counterCursor = DBAdapter.getDB().rawQuery(learnerPlansExistsQuery, args);
        Boolean tasksExist = false;

        if(counterCursor.getCount() > 0){
            tasksExist = true;

        }
        counterCursor.close();
        return tasksExist;
    }

    //Checks if certain type of forms exists for a given method of attachment. Returns a boolean.
    public Boolean FormsExist(Integer userID, String tableName, String columnPrefix){
        //Building the query string.
        String[] args = {Integer.toString(userID)};
        // Same check as learnerFormsExist, but the caller also chooses the column to match, as
        // getFormsFromDB does.
        String tableQuery = "SELECT x._id FROM " + tableName + " x "+
                "WHERE x." + columnPrefix + " = ? ";

        Cursor counterCursor = DBAdapter.getDB().rawQuery(tableQuery, args);
        Boolean formsExistForUser = false;

        if(counterCursor.getCount() > 0){
            //form exists
            formsExistForUser = true;

        }
        counterCursor.close();
        return formsExistForUser;
    }

    //The same as getFormsFromDB except this matches the given table on learner_id
    //when a user is specified. This is when our forms are not attached to an assessment plan
    public FormXMLData[] getLearnerFormsFromDB(Integer learnerID, String tableName){
        //Building the query string.
        String[] args = {Integer.toString(learnerID)};
        // Differs from getFormsFromDB in matching on learner_id and in also reading persistData.
        // No action plan id is set on the results.
        String learner_FormsQuery = "SELECT f.form_id, f.server_id, f.formXML, f._id, f.title, f.publish_option_id, f.persistData FROM forms f INNER JOIN " + tableName + " x ON f.form_id = x.form_id " +
                "AND f.server_id = x.server_id " +
                "WHERE x.learner_id = ? " ;

        Cursor cursor = DBAdapter.getDB().rawQuery(learner_FormsQuery, args);
        FormXMLData[] itemsArray = null;
        //If there are forms to retrieve
        if(cursor.getCount() > 0)
        {
            itemsArray =  new FormXMLData[cursor.getCount()];
            for(int x = 0; x < itemsArray.length; x++)
            {
                itemsArray[x] = new FormXMLData();
                cursor.moveToNext();
                itemsArray[x].setFormID(cursor.getInt(cursor.getColumnIndex("form_id")));
                itemsArray[x].setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
                itemsArray[x].setXMLCode(cursor.getString(cursor.getColumnIndex("formXML")));
                itemsArray[x].setLocalID(cursor.getInt(cursor.getColumnIndex("_id")));
                itemsArray[x].setFormTitle(cursor.getString(cursor.getColumnIndex("title")));
                itemsArray[x].setPublishOptionID(cursor.getInt(cursor.getColumnIndex("publish_option_id")));
                itemsArray[x].setPersistData(cursor.getInt(cursor.getColumnIndex("persistData")));
            }
            cursor.close();
        }else
        {
            cursor.close();
        }
        return itemsArray;

    }

    //Adds a new record to the given plan or reviews table.
    public void addRowToAssessmentPlanTasksTable(NomadLog temp, String table, String communityOrLearnerChecker){
        //Create a statement to add a fresh row, using the column to know if the task came from a plan or from an assessment.
        //It will always be a log initially
        SQLiteStatement SQLState = DBAdapter.getDB().compileStatement("INSERT INTO "+ table+" (form_id, "+communityOrLearnerChecker+", server_id, log_id) VALUES (?, ?, ?, ?)");
        SQLState.bindLong(1, temp.getFormID());
        SQLState.bindLong(2, temp.getActionPlanID());
        SQLState.bindLong(3, temp.getServerID());
        SQLState.bindLong(4, -1);

        //Do the actual task and close.
        SQLState.execute();
        SQLState.close();
    }

    //Responsible for removing the logs of a plan that was deleted on the server.
    public void removeAssessmentPlanLogsAndForms(Integer planID, Integer serverPlanID, Integer learnerID){

        //Logs are not attached to the action plans directly.
        //Therefore we need to remove them based on the action plan forms table
        String deleteLogsStatement = null;
        SQLiteStatement SQLState = null;
        // Deletes only logs reached through action_plan_forms rows with both the plan id and the
        // server id, e.g. plan 4 on server 2. The action_plan_forms rows and the forms themselves
        // stay.
        deleteLogsStatement = "DELETE FROM logs WHERE EXISTS (SELECT 1 FROM action_plan_forms apf WHERE logs._id = apf.log_id " +
                "AND logs.server_id = apf.server_id " +
                "AND apf.assessment_plan_id = ? AND apf.server_id = ?)";
        SQLState = DBAdapter.getDB().compileStatement(deleteLogsStatement);
        SQLState.bindLong(1, planID);
        SQLState.bindLong(2, serverPlanID);

        SQLState.execute();
        SQLState.close();
    }



    //Get data on a empty FormXML.
    public FormXMLData getCustomDataForms(Integer localFormID){
        //Building the query string.
        String[] args = {Integer.toString(localFormID)};
        // Looks up a single form by its local _id and, unlike the list readers, also reads
        // type_id.
        String formsQuery = "SELECT f._id, f.form_id, f.formXML, f.server_id, f.title, f.publish_option_id, f.type_id FROM forms f " +
                "WHERE f._id = ? " ;
        Cursor cursor = DBAdapter.getDB().rawQuery(formsQuery, args);
        FormXMLData form = new FormXMLData();
        // The cursor is read at its first row without a count check, so localFormID must match an
        // existing form.
        cursor.moveToFirst();

        form.setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
        form.setXMLCode(cursor.getString(cursor.getColumnIndex("formXML")));
        form.setLocalID(cursor.getInt(cursor.getColumnIndex("_id")));
        form.setFormTitle(cursor.getString(cursor.getColumnIndex("title")));
        form.setTypeID(cursor.getInt(cursor.getColumnIndex("type_id")));
        form.setFormID(cursor.getInt(cursor.getColumnIndex("form_id")));
        form.setPublishOptionID(cursor.getInt(cursor.getColumnIndex("publish_option_id")));

        cursor.close();
        return form;
    }
    //Used so that we can create a dummy model using an existing xml file.
    public LogXMLData getCustomLog(Integer localLogID){

        //Building the query string.
        String[] args = {Integer.toString(localLogID)};
        // The inner join means only logs that also have a custom_data_logs_table row are found.
        // The sync and rejection flags come from that row.
        String logsQuery = "SELECT l._id, l.form_id, l.logXML, l.server_id, l.type_id, l.name, l.log_title, cdlt.sync_ready, cdlt.rejected FROM logs l "+
                "INNER JOIN custom_data_logs_table cdlt ON cdlt.log_id = l._id "+
                "WHERE l._id = ? ";
        Cursor cursor = DBAdapter.getDB().rawQuery(logsQuery, args);

        LogXMLData tempLog = new LogXMLData();
        // As in getCustomDataForms, a row for localLogID must exist, because the first row is read
        // directly.
        cursor.moveToFirst();

        tempLog.setFormID(cursor.getInt(cursor.getColumnIndex("form_id")));
        tempLog.setServerID(cursor.getInt(cursor.getColumnIndex("server_id")));
        tempLog.setXMLCode(cursor.getString(cursor.getColumnIndex("logXML")));
        tempLog.setLocalID(cursor.getInt(cursor.getColumnIndex("_id")));
        tempLog.setTypeID(cursor.getInt(cursor.getColumnIndex("type_id")));
        tempLog.setName(cursor.getString(cursor.getColumnIndex("name")));
        tempLog.setTitle(cursor.getString(cursor.getColumnIndex("log_title")));
        // sync_ready is stored as 1 or 0 and converted back to the upload flag by LogXMLData.
        tempLog.setUploadReadyFromInt(cursor.getInt(cursor.getColumnIndex("sync_ready")));
        tempLog.setRejected(cursor.getInt(cursor.getColumnIndex("rejected")));


        cursor.close();
        return tempLog;
    }

    //---------------------------------------------------------------------------------------------------------------------
    //These are methods used to generate our cursor for the views.
    //---------------------------------------------------------------------------------------------------------------------

    public Cursor getAssessorObservationForms(Integer userID){

        //Building the query string.
        String[] args = {Integer.toString(userID)};
        String formsQuery = "SELECT DISTINCT f._id, f.form_id, f.title, f.type_id FROM forms f INNER JOIN custom_data_logs_table cdlt "+
                "ON cdlt.form_id = f.form_id AND cdlt.userID = ? "+
                "WHERE f.type_id = 5" ;

        Cursor cursor = DBAdapter.getDB().rawQuery(formsQuery, args);
        return cursor;
    }

    /**
     * Same query as getAssessorObservationForms but for type-7 forms; the caller closes the
     * returned cursor.
     */
    public Cursor getLearnerInterviewForms(Integer userID){

        //Building the query string.
        String[] args = {Integer.toString(userID)};
        String formsQuery = "SELECT DISTINCT f._id, f.form_id, f.title, f.type_id FROM forms f INNER JOIN custom_data_logs_table cdlt "+
                "ON cdlt.form_id = f.form_id AND cdlt.userID = ? "+
                "WHERE f.type_id = 7" ;

        Cursor cursor = DBAdapter.getDB().rawQuery(formsQuery, args);
        return cursor;
    }

    /**
     * True when any log row, of any kind, references the form id; the cursor is closed before
     * returning.
     */
    public boolean checkCustomDataLogs(Integer formID)
    {
        boolean resultBoolean;
        //Building the query string.
        String[] args = {Integer.toString(formID)};
        String logsQuery = "SELECT * FROM logs l WHERE l.form_id = ?";
        Cursor counterCursor = DBAdapter.getDB().rawQuery(logsQuery, args);
        if(counterCursor.getCount() > 0)
        {

            resultBoolean = true;
        }else{
            resultBoolean = false;
        }
        counterCursor.close();
        return resultBoolean;
    }

    /**
     * The three arguments bind in placeholder order: user, learner, publish option. A form passes
     * when its publish option equals the given one or is 8. For example, 3 returns type-2 forms
     * with option 3 or 8.
     */
    public Cursor getLearnerPortfolioForms(Integer userID, Integer learnerID, Integer publishOptionID){

        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(learnerID), Integer.toString(publishOptionID)};
        String formsQuery = "SELECT f._id, f.form_id, f.title, f.type_id, cdlt.sync_ready FROM forms f INNER JOIN custom_data_logs_table cdlt "+
                "ON cdlt.form_id = f.form_id AND cdlt.userID = ? AND cdlt.learner_id = ? "+
                "WHERE f.type_id = 2 AND (f.publish_option_id = ? OR f.publish_option_id = 8)" ;


        Cursor cursor = DBAdapter.getDB().rawQuery(formsQuery, args);
        return cursor;
    }

    /**
     * Type-8 forms linked to the user and learner either through a custom-data log or through
     * user_custom_data_forms. The six arguments follow placeholder order: user for each join, then
     * user and learner for each OR branch. The outer joins let a form qualify through either table
     * alone.
     */
    public Cursor getAssessorLearnerTemplateForms(Integer userID, Integer learnerID){

        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(userID), Integer.toString(userID), Integer.toString(learnerID), Integer.toString(userID), Integer.toString(learnerID)};
        String allFormsQuery = "SELECT DISTINCT f._id, f.form_id, f.title, f.type_id FROM forms f "+
                "LEFT OUTER JOIN custom_data_logs_table cdlt ON cdlt.form_id = f.form_id AND cdlt.userID = ? "+
                "LEFT OUTER JOIN user_custom_data_forms ucdf ON ucdf.form_id = f.form_id AND ucdf.user_id = ? "+
                "WHERE f.type_id = 8 AND ((cdlt.userID = ? AND cdlt.form_id IS NOT NULL AND cdlt.learner_id = ?) "+
                    "OR (ucdf.user_id = ? AND ucdf.form_id IS NOT NULL AND ucdf.learner_id = ?))" ;

        Cursor cursor = DBAdapter.getDB().rawQuery(allFormsQuery, args);
        return cursor;
    }

    /**
     * Like getAssessorLearnerTemplateForms without the learner filter. The four arguments are all
     * the user id, one per placeholder.
     */
    public Cursor getLearnerTemplateForms(Integer userID){

        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(userID), Integer.toString(userID), Integer.toString(userID)};
        String allFormsQuery = "SELECT DISTINCT f._id, f.form_id, f.title, f.type_id FROM forms f "+
                "LEFT OUTER JOIN custom_data_logs_table cdlt ON cdlt.form_id = f.form_id AND cdlt.userID = ? "+
                "LEFT OUTER JOIN user_custom_data_forms ucdf ON ucdf.form_id = f.form_id AND ucdf.user_id = ? "+
                "WHERE f.type_id = 8 AND ((cdlt.userID = ? AND cdlt.form_id IS NOT NULL) OR (ucdf.user_id = ? AND ucdf.form_id IS NOT NULL))" ;

        Cursor cursor = DBAdapter.getDB().rawQuery(allFormsQuery, args);
        return cursor;
    }

    /**
     * Arguments bind as user then form, matching the two join placeholders. Titles sort
     * case-insensitively, so "b" and "B" sort together.
     */
    public Cursor getLogs(Integer formID, Integer userID){
        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(formID)};
        String logsQuery = "SELECT l._id, l.log_title, cdlt.sync_ready FROM logs l "+
                "INNER JOIN custom_data_logs_table cdlt ON cdlt.log_id = l._id "+
                "AND cdlt.userID = ? "+
                "AND cdlt.form_id = ? "+
                "ORDER BY l.log_title "
                + "COLLATE NOCASE";
        Cursor cursor = DBAdapter.getDB().rawQuery(logsQuery, args);
        return cursor;
    }

    /**
     * The cursor is closed before the count is tested, so only the number of rows decides the
     * result.
     */
    public Boolean canUserCreateLogs(Integer userID, Integer formID){
        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(formID)};

        String userCustomDataFormsQuery = "SELECT apf._id FROM action_plan_forms apf WHERE apf.form_id = ? " +
                "AND apf.assessment_plan_id = ? AND apf.server_id = ?";

        Cursor cursor = DBAdapter.getDB().rawQuery(userCustomDataFormsQuery, args);
        int logExists = cursor.getCount();
        cursor.close();
        if(logExists > 0){
            return true;
        }else{
            return false;
        }

    }

    /**
     * The feedback row is keyed by the log's local id; the caller must close the returned cursor.
     */
    public Cursor getCustomFormFeedback(Integer logID){
        //Building the query string.
        String[] args = {Integer.toString(logID)};

        String userCustomDataFormFeedbackQuery = "SELECT cff.IV_message, cff.IV_message_id, cff.user_message, cff.user_message_id FROM custom_form_feedback cff WHERE cff.local_log_id = ?";
        Cursor cursor = DBAdapter.getDB().rawQuery(userCustomDataFormFeedbackQuery, args);
        return cursor;
    }

    public void saveComments(Integer IVID, String IVFeedback, Integer userID, String userFeedback, Integer logID){
        String customFormFeedbackStatement = null;
        SQLiteStatement SQLState = null;
        // Ids 0 and -1 do not name a saved log, so nothing is written for them.
        if(logID != 0 && logID != -1){
            // Only updates an existing feedback row. If none exists for the log, the statement
            // changes nothing and no row is inserted.
            customFormFeedbackStatement = "UPDATE custom_form_feedback SET IV_message = ?, IV_message_id = ?, user_message = ?, user_message_id = ? "
                    +"WHERE local_log_id = ?";
            SQLState = DBAdapter.getDB().compileStatement(customFormFeedbackStatement);
            SQLState.bindString(1, IVFeedback);
            SQLState.bindLong(2, IVID);
            SQLState.bindString(3, userFeedback);
            SQLState.bindLong(4, userID);
            SQLState.bindLong(5, logID);
            SQLState.execute();
            SQLState.close();
        }
    }

    /**
     * Writes 1 or 0 for the flag and returns how many link rows changed. The result is 0 when no
     * row has that log_id.
     */
    public int updateLogAsReadyToSync(Integer id, Boolean isUploadReady) {
        ContentValues values = new ContentValues();
        if(isUploadReady){
            values.put("sync_ready", 1);
        }else{
            values.put("sync_ready", 0);
        }

        String where = "log_id=?";
        String[] whereArgs = new String[] {
                id.toString()
        };

        int affectedRows = (int) DBAdapter.getDB().update("custom_data_logs_table", values, where, whereArgs) ;
        return affectedRows;
    }

    public Integer getLastLogSaved(){
        // Reads the highest local log id, which is the most recent insert only while ids keep
        // increasing.
        String selectMaxLastLog = "SELECT MAX(_id) FROM logs";
        SQLiteStatement stmt = DBAdapter.getDB().compileStatement(selectMaxLastLog);

        long lastLog = stmt.simpleQueryForLong();
        stmt.close();
        return (int)lastLog;
    }

    /**
     * Removes the log row first and then its custom-data link row, both keyed by the same local
     * id.
     */
    public void deleteLogsFromDB(Integer logLocalID){

        SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM logs WHERE _id = ?");
        sqlStatement.bindLong(1, logLocalID);
        sqlStatement.execute();
        sqlStatement.close();

        sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM custom_data_logs_table WHERE log_id = ?");
        sqlStatement.bindLong(1, logLocalID);
        sqlStatement.execute();
        sqlStatement.close();

    }

    /**
     * The forms row is deleted by its local _id, while logs, custom-data links and user form links
     * are deleted by the form id column.
     */
    public void deleteForms(Integer localID, Integer formID, Integer userID){
        SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM logs WHERE form_id = ?");
        sqlStatement.bindLong(1, formID);
        sqlStatement.execute();
        sqlStatement.close();

        sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM logs "+"WHERE form_id =?");
        sqlStatement.bindLong(1, formID);
        sqlStatement.execute();
        sqlStatement.close();

        sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM custom_data_logs_table WHERE form_id\t=?");
        sqlStatement.bindLong(1, formID);
        sqlStatement.execute();
        sqlStatement.close();

        sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM Forms "+"WHERE _id =?");
        sqlStatement.bindLong(1, localID);
        sqlStatement.execute();
        sqlStatement.close();

        sqlStatement = DBAdapter.getDB().compileStatement("DELETE FROM user_custom_data_forms "+"WHERE form_id = ?");
        sqlStatement.bindLong(1, formID);
        sqlStatement.execute();
        sqlStatement.close();
    }

    public Integer countLogsForCustomDataForms(Integer formID){
        // Counts link rows in custom_data_logs_table, not rows in logs, so a log without a link
        // row is not counted.
        String selectCountFromCustomFormLogTable = "SELECT COUNT(_id) FROM custom_data_logs_table "+
                "WHERE form_ID = ?";

        SQLiteStatement stmt = DBAdapter.getDB().compileStatement(selectCountFromCustomFormLogTable);
        stmt.bindLong(1, formID);
        long logCount = stmt.simpleQueryForLong();
        stmt.close();
        return (int)logCount;
    }

    /**
     * Takes the flags as raw integers and writes them unchanged. Callers pass the stored 1/0 form
     * themselves, unlike saveXML, which converts a boolean.
     */
    public void setUploadAndRejection(Integer localLogID, int sncReady, int reject){
        SQLiteStatement SQLState = DBAdapter.getDB().compileStatement("UPDATE custom_data_logs_table SET sync_ready = ?, rejected = ? "+
                "WHERE log_id = ? ");
        SQLState.bindLong(1, sncReady);
        SQLState.bindLong(2, reject);

        SQLState.bindLong(3, localLogID);

        //Do the actual task and close.
        SQLState.execute();
        SQLState.close();
    }

    //Converts the upload-ready flag to the 0/1 value stored in the database
    private Integer uploadReadyBooleanToInt(Boolean uploadReady){
        if(uploadReady){
            return 1;
        }else{
            return 0;
        }

    }

    /**
     * Every custom-data link row for the user and learner; only _id is selected, so callers use
     * the row count.
     */
    public Cursor getUserForms(Integer userID, Integer learnerID){
        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(learnerID)};
        String customDataFormLogsQuery = "SELECT cdlt._id FROM custom_data_logs_table cdlt WHERE cdlt.userID = ? AND cdlt.learner_id = ?";
        Cursor cursor = DBAdapter.getDB().rawQuery(customDataFormLogsQuery, args);
        return cursor;
    }

    /**
     * Same as getUserForms but limited to rows with sync_ready = 1. Comparing the two counts gives
     * how many are still not ready.
     */
    public Cursor getUserFormsReadyToSync(Integer userID, Integer learnerID){
        //Building the query string.
        String[] args = {Integer.toString(userID), Integer.toString(learnerID)};
        String customFormsUploadReadyQuery = "SELECT cdlt._id FROM custom_data_logs_table cdlt WHERE cdlt.sync_ready = 1 AND cdlt.userID = ? AND cdlt.learner_id = ?";
        Cursor cursor = DBAdapter.getDB().rawQuery(customFormsUploadReadyQuery, args);
        return cursor;
    }

    /**
     * Matches custom-data rows whose learner_id is -1, meaning rows not tied to a learner; only
     * the user id is bound.
     */
    public Cursor getAssessorFormInstances(Integer userID, Integer serverID){
        //Building the query string.
        String[] args = {Integer.toString(userID)};
        String customDataLogsQuery = "SELECT cdlt._id FROM custom_data_logs_table cdlt WHERE cdlt.userID = ? AND cdlt.learner_id = -1";
        Cursor cursor = DBAdapter.getDB().rawQuery(customDataLogsQuery, args);
        return cursor;
    }
}
