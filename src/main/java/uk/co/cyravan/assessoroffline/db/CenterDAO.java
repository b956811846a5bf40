package uk.co.cyravan.assessoroffline.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import uk.co.cyravan.assessoroffline.user.User;

/**
 * This class is responsible for running Queries on the Center table of the database
 * 
 *
 */
public class CenterDAO {
	private final String TAG = "CenterDAO";

	private Context context;
	private OneFileDbAdapter DBAdapter;

	public CenterDAO(Context c) {
		context = c;
		try {
			DBAdapter = OneFileDbAdapter.getInstance(context);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);	
			DBAdapter = OneFileDbAdapter.getInstance(context);
		}
		if (!DBAdapter.isOpen()) {
			openDBConnection();
		}
	}

	/**
	 * Open a connection to the encrypted database 
	 */
	private void openDBConnection() {
		try {
			String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		} catch (UnsatisfiedLinkError e) {
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);
			String dbPath = context.getFilesDir() + "/onefile.db";
			DBAdapter.openDatabase(dbPath);
		}

	}

	public boolean checkIfCenterUsesPCEvidence(Integer centreID, Integer ServerID) {
		boolean usesPC = false;
		String[] params = new String[]{ centreID.toString(), ServerID.toString() };
		String centreQuery = "SELECT AssessmentEvidencePerCriteria FROM centre WHERE centre_ID = ? AND serverID = ?";
		Cursor getCentre = DBAdapter.getDB().rawQuery(centreQuery, params);
		if(getCentre.getCount() > 0) {
			getCentre.moveToFirst();
			if(getCentre.getInt(getCentre.getColumnIndex("AssessmentEvidencePerCriteria")) == 1)
				usesPC = true;
		}
		getCentre.close();
		return usesPC;
	}


	/**
	 * Updates or Inserts a new Placement into the database
	 * 
	 * @param placementID
	 * @param placementName
	 * @param centreID
	 * @param serverID
	 */
	public void insertORUpdatePlacement(Integer placementID, String placementName, Integer centreID, Integer serverID) {
		String insertOrReplacePlacement = "INSERT OR REPLACE INTO placement (placement_ID, name, serverID) VALUES(?, ?, ?)";
		SQLiteStatement sqlStatement = DBAdapter.getDB().compileStatement(insertOrReplacePlacement);
		sqlStatement.bindLong(1, placementID);
		sqlStatement.bindString(2, placementName);		
		sqlStatement.bindLong(3, serverID);
		sqlStatement.execute();
		sqlStatement.close();
	}

	/**
	 * Updates or creates a new Classroom in the database if it does not already exist
	 * 
	 * @param classroomID
	 * @param classroomName
	 * @param centreID
	 * @param serverID
	 */
	public void insertOrUpdateClassroom(Integer classroomID, String classroomName, Integer centreID, Integer serverID) {
		String insertClassroomStatement = "INSERT OR IGNORE INTO classroom(classroom_ID, centre_ID, class_name, serverID) VALUES(?, ?, ?, ?)";
		SQLiteStatement stmt = DBAdapter.getDB().compileStatement(insertClassroomStatement);
		stmt.bindLong(1, classroomID);
		stmt.bindLong(2, centreID);
		stmt.bindString(3, classroomName);
		stmt.bindLong(4, serverID);
		stmt.execute();
		stmt.close();
		String updateClassroomStatement = "UPDATE classroom SET class_name= ?, centre_ID= ? WHERE classroom_ID= ? AND serverID= ?";
		SQLiteStatement stmt2 = DBAdapter.getDB().compileStatement(updateClassroomStatement);
		stmt2.bindString(1, classroomName);
		stmt2.bindLong(2, centreID);
		stmt2.bindLong(3, classroomID);
		stmt2.bindLong(4, serverID);	
		stmt2.execute();
		stmt2.close();
	}

	/**
	 * Create a row in the classroom table using the given values.
	 * 
	 * @param ClassroomNumber
	 * @param CentreNumber
	 * @param name
	 * @param serverID
	 * @return rowID or -1 if failed
	 */
	public long createClassroom(Integer ClassroomNumber,Integer CentreNumber, String name, Integer serverID) {

		ContentValues values = new ContentValues();
		values.put("classroom_ID", ClassroomNumber);
		values.put("centre_ID", CentreNumber);
		values.put("class_name", name);
		values.put("serverID", serverID);

		return DBAdapter.getDB().insertWithOnConflict("classroom", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Create a row in the placement table using the given values.
	 * 
	 * @param PlacementNumber
	 * @param name
	 * @param serverID
	 * @return rowID
	 */
	public long createPlacement(Integer PlacementNumber, String name, Integer serverID) {


		ContentValues initialValues = new ContentValues();
		initialValues.put("placement_ID", PlacementNumber);
		initialValues.put("name", name);
		initialValues.put("serverID", serverID);
		return DBAdapter.getDB().insert("placement", null, initialValues);
	}

	/**
	 * Create a row in the centre table using the given values.
	 * 
	 * @param centreID
	 * @param name
	 * @param AssessmentEvidencePerCriteria
	 * @param AllowAssessorToSign
	 * @param AssessmentCriteriaRequired
	 * @param ProgressTrafficLight_RedAmberBoundary
	 * @param ProgressTrafficLight_AmberGreenBoundary
	 * @param UseTrafficLight
	 * @param MaxUploadMB
	 * @param EnableOutcomesForAssessmentPlans
	 * @param ReviewFrequency
	 * @param serverID
	 * @return rowID or -1 if failed
	 */
	public long createCentre(Integer centreID, String name, Integer AssessmentEvidencePerCriteria,
			Integer AllowAssessorToSign, Integer AssessmentCriteriaRequired,
			Integer ProgressTrafficLight_RedAmberBoundary, Integer ProgressTrafficLight_AmberGreenBoundary, Integer UseTrafficLight, Integer MaxUploadMB,
			Integer EnableOutcomesForAssessmentPlans, Integer ReviewFrequency, Integer serverID) {

		ContentValues initialValues = new ContentValues();
		initialValues.put("centre_ID", centreID);
		initialValues.put("name", name);
		initialValues.put("AssessmentEvidencePerCriteria", AssessmentEvidencePerCriteria);
		initialValues.put("AllowAssessorToSign", AllowAssessorToSign);
		initialValues.put("AssessmentCriteriaRequired", AssessmentCriteriaRequired);
		initialValues.put("ProgressTrafficLight_RedAmberBoundary", ProgressTrafficLight_RedAmberBoundary);
		initialValues.put("ProgressTrafficLight_AmberGreenBoundary", ProgressTrafficLight_AmberGreenBoundary);
		initialValues.put("UseTrafficLight", UseTrafficLight);
		initialValues.put("MaxUploadMB", MaxUploadMB);
		initialValues.put("EnableOutcomesForAssessmentPlans", EnableOutcomesForAssessmentPlans);
		initialValues.put("ReviewFrequency", ReviewFrequency);
		initialValues.put("serverID", serverID);
		return DBAdapter.getDB().insertWithOnConflict("centre", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Insert into the database with the given values
	 * 
	 * @param centreID
	 * @param serverID
	 * @param usesAssessmentPlanTemplates
	 * @param usesAssessmentTemplates
	 * @param assessmentPlanTasksMerged
	 * @param recordAssessmentSecondaryMethods
	 * @param reviewDisplayAgreedAction
	 * @param reviewDisplayAttachments
	 * @param reviewDisplayFeedback
	 * @param reviewDisplayReviewAllUnits
	 * @param reviewDisplayReviewSingleUnit
	 * @param enableEmpoyerGroup
	 * @param employerSignsReviews
	 * @param employersCanStartAssessments
	 * @param bitSMSReminder
	 * @param learnerAssessmentTime
	 */
	public void insertCentreSettings(Integer centreID, Integer serverID, Integer usesAssessmentPlanTemplates, Integer usesAssessmentTemplates,
			Integer recordAssessmentSecondaryMethods, Integer reviewDisplayAgreedAction,Integer reviewDisplayAttachments, Integer reviewDisplayFeedback,
			Integer reviewDisplayReviewAllUnits,Integer reviewDisplayReviewSingleUnit, Integer enableEmpoyerGroup, Integer employerSignsReviews,
			Integer employersCanStartAssessments, Integer assessmentPlanTasksMerged, Integer bitSMSReminder, Integer learnerAssessmentTime) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("centre_id", centreID);
		initialValues.put("server_id", serverID);
		initialValues.put("record_assessment_secondary_methods", recordAssessmentSecondaryMethods);
		initialValues.put("review_display_agreed_action", reviewDisplayAgreedAction);
		initialValues.put("review_display_attachments", reviewDisplayAttachments);
		initialValues.put("review_display_feedback", reviewDisplayFeedback);
		initialValues.put("review_display_review_all_units", reviewDisplayReviewAllUnits);
		initialValues.put("review_display_review_single_unit", reviewDisplayReviewSingleUnit);
		initialValues.put("enable_empoyer_group", enableEmpoyerGroup);
		initialValues.put("employer_signs_reviews", employerSignsReviews);
		initialValues.put("employers_can_start_assessments", employersCanStartAssessments);
		initialValues.put("usesAssessmentPlanTemplates", usesAssessmentPlanTemplates);
		initialValues.put("usesAssessmentTemplates", usesAssessmentTemplates);
		initialValues.put("assessmentPlanTasksMerged", assessmentPlanTasksMerged);
		initialValues.put("bitSMSReminder", bitSMSReminder);
		initialValues.put("learnerAssessmentTime", learnerAssessmentTime);
		DBAdapter.getDB().insertWithOnConflict("centre_settings", null, initialValues, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Gets the centre details based on the user ID and the user type.
	 * 
	 * @param UserID
	 * @param serverID
	 * @param userType
	 * @return cursor over the joined centre, user and centre settings rows
	 */
	public Cursor fetchCentre(Integer UserID, Integer serverID, Integer userType) {
		String[] params = new String[]{UserID.toString(), serverID.toString()};
		String MY_QUERY = "";
		if (userType == User.ASSESSOR) {
			MY_QUERY = "SELECT centre.*, assessor.*, centre_settings.* FROM centre INNER JOIN assessor ON centre.centre_ID=assessor.centre_ID " +
					"INNER JOIN centre_settings ON centre_settings.centre_ID=assessor.centre_ID AND centre_settings.server_id=assessor.serverID " +
					"WHERE assessor.user_ID= ? AND assessor.serverID= ?";
		} else if (userType == User.LEARNER) {
			MY_QUERY = "SELECT centre.*, learner.*, centre_settings.* FROM centre INNER JOIN learner ON centre.centre_ID=learner.centre_ID " +
					"INNER JOIN centre_settings ON centre_settings.centre_ID=learner.centre_ID AND centre_settings.server_id=learner.serverID " +
					"WHERE learner.learner_ID= ? AND learner.serverID= ?";
		}

		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}

	/**
	 * Get a centre name from the CentreID and ServerID
	 * @param centreID
	 * @param ServerID
	 * @return the centres name or "" (empty string) if no centre found
	 */
	public String getCentreName(Integer centreID, Integer ServerID) {
		String centreName="";
		String[] params = new String[]{centreID.toString(), ServerID.toString()};
		String centerNameQuery = "SELECT name FROM centre WHERE centre_ID = ? AND serverID = ?";
		Cursor getCentre = DBAdapter.getDB().rawQuery(centerNameQuery, params);
		if(getCentre.getCount() > 0) {
			getCentre.moveToFirst();
			centreName = getCentre.getString(getCentre.getColumnIndex("name"));
		}
		getCentre.close();
		return centreName;
	}
}
