/*
 * Reads a learner's qualification data (standards, units, elements, rules and rule categories)
 * from a SQLCipher database, for full listings, progress filters and assessment previews. The
 * constructor gets the OneFileDbAdapter from getInstance, loading the native SQLCipher libraries
 * and retrying once if linking fails, and opens onefile.db in the app's files directory when the
 * adapter is not already open. Most methods bind their arguments by position into a raw SQL query
 * and hand the open Cursor to the caller, who must close it. The lookup helpers and
 * fetchUnitsAndElements read and close their own cursors and return plain values. Where a FILTER
 * argument exists, it is compared case-insensitively against COMPLETED, NOT_COMPLETED and
 * NOT_REQUIRED to pick a narrower query.
 */
package uk.co.cyravan.assessoroffline.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

import uk.co.cyravan.assessoroffline.assessment.plans.AssessmentTask;
import uk.co.cyravan.assessoroffline.assessment.plans.UnitElementRecord;

/**
 * Keeps no query state between calls; each method builds its own SQL and parameter array, so calls
 * can come in any order once the constructor has returned.
 */
public class QualsDAO {
	/**
	 * Obtained from OneFileDbAdapter.getInstance; every query in this class runs on its getDB()
	 * result.
	 */
	private OneFileDbAdapter DBAdapter;
	/**
	 * Kept for openDBConnection, which needs it both for the files directory and for loading the
	 * native libraries.
	 */
	private Context context;
	final private String TAG = "QualsDAO";
	
	/**
	 * Construction may open the database, so the object can be queried as soon as it exists and
	 * there is no separate open call to make.
	 */
	public QualsDAO(Context _context) {
		this.context = _context;
		
		try 
		{
			DBAdapter = OneFileDbAdapter.getInstance(_context);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			// An UnsatisfiedLinkError means the SQLCipher native code is not loaded yet, so
			// loadLibs loads it and getInstance is tried once more. A second failure is not caught
			// and reaches the caller.
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(_context);
			DBAdapter = OneFileDbAdapter.getInstance(_context);
		}
		
   		// An adapter that is already open is left as it is; only a closed one is opened here.
   		if(!DBAdapter.isOpen())
		{
			openDBConnection();
		}

	}

	/**
	 * Opens onefile.db through the adapter, with the same load-and-retry-once handling of
	 * UnsatisfiedLinkError as the constructor.
	 */
	private void openDBConnection()
	{
		try 
		{
			// The database sits directly under the app's internal files directory, so the path is
			// that directory followed by /onefile.db.
			String DB_PATH = context.getFilesDir()+"/onefile.db";
			DBAdapter.openDatabase(DB_PATH);
		}
		catch(java.lang.UnsatisfiedLinkError e)
		{
			Log.i(TAG, "Loading C libraries");
			SQLiteDatabase.loadLibs(context);

			String DB_PATH = context.getFilesDir()+"/onefile.db";
			DBAdapter.openDatabase(DB_PATH);
		}
	}
	
	/**
	 * Returns the learner's rules with RuleTypeID 2 for one element of one unit, joined to their
	 * learner_rules rows so the cursor carries both rule and progress columns. The four params are
	 * bound in the order learner, unit, element, server, and every variant of MY_QUERY must keep
	 * that order. A FILTER other than the three known values leaves the unfiltered query in place.
	 * A null FILTER throws from equalsIgnoreCase.
	 */
	public Cursor fetchRules_RANGE(String ElementID, Integer learnerID, String UnitID, String FILTER, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, serverID.toString()};
		String MY_QUERY = "SELECT * FROM rules, learner_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? " +
													"AND learner_rules.RuleID=rules.RuleID AND rules.RuleTypeID=2 AND rules.serverID= ?";
		// Under COMPLETED, a rule counts as done when either its own flag or its group flag is
		// '1'.
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			MY_QUERY = "SELECT * FROM rules, learner_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? " +
							"AND learner_rules.RuleID=rules.RuleID AND rules.RuleTypeID=2 AND (learner_rules.RuleCompleted='1' OR learner_rules.RuleGroupCompleted='1') AND rules.serverID= ?";
		}
		else
		{
			// NOT_COMPLETED tests Progress instead of the completion flags, so the COMPLETED and
			// NOT_COMPLETED variants are decided on different columns.
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				MY_QUERY = "SELECT * FROM rules, learner_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? " +
													"AND learner_rules.RuleID=rules.RuleID AND rules.RuleTypeID=2 AND learner_rules.Progress!=100 AND rules.serverID= ?";
			}
			else
			{
				// NOT_REQUIRED keeps only rules whose learner_rules.Required is 0.
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					MY_QUERY = "SELECT * FROM rules, learner_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? " +
							"AND learner_rules.RuleID=rules.RuleID AND rules.RuleTypeID=2 AND learner_rules.Required=0 AND rules.serverID= ?";
				}
			}
		}
		
	    return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	
	/**
	 * Same contract as fetchRules_RANGE but for RuleTypeID 1, written with an INNER JOIN whose ON
	 * clause carries the learner, unit and element conditions. The first three placeholders sit in
	 * the join and the server one sits in WHERE, so the params order learner, unit, element,
	 * server still matches. An unknown FILTER reaches the explicit final else and gets every
	 * RuleTypeID 1 rule.
	 */
	public Cursor fetchRules_PC(String ElementID, Integer learnerID, String UnitID, String FILTER, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, serverID.toString()};
		// Starts empty, but every branch below assigns a complete query, so the empty string is
		// never run.
		String MY_QUERY = "";
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			MY_QUERY = 	"SELECT * FROM rules r " +
						"INNER JOIN learner_rules lr ON lr.learner_ID = ? AND lr.UnitID = ? AND lr.ElementID = ? AND lr.RuleID = r.RuleID " +
						"WHERE r.RuleTypeID = 1 AND (lr.RuleCompleted = '1' OR lr.RuleGroupCompleted = '1') AND r.serverID = ?";
		}
		else
		{
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				MY_QUERY = 	"SELECT * FROM rules r " +
							"INNER JOIN learner_rules lr ON lr.learner_ID = ? AND lr.UnitID = ? AND lr.ElementID = ? AND lr.RuleID = r.RuleID " +
							"WHERE r.RuleTypeID = 1 AND lr.Progress!=100 AND r.serverID = ?";
			}
			else
			{
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					MY_QUERY = 	"SELECT * FROM rules r " +
						"INNER JOIN learner_rules lr ON lr.learner_ID = ? AND lr.UnitID = ? AND lr.ElementID = ? AND lr.RuleID = r.RuleID " +
						"WHERE r.RuleTypeID=1 AND lr.Required=0 AND r.serverID= ?";
				}
				else
				{
					MY_QUERY = 	"SELECT * FROM rules r " +
						"INNER JOIN learner_rules lr ON lr.learner_ID = ? AND lr.UnitID = ? AND lr.ElementID = ? AND lr.RuleID = r.RuleID " +
						"WHERE r.RuleTypeID=1 AND r.serverID= ?";
				}
			}
		}

		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	
	/**
	 * Returns rule_categories columns for the learner's rules in one element, whatever their
	 * RuleTypeID. There is no DISTINCT, so a category comes back once for each matching rule row:
	 * a category shared by three matching rules appears three times. An unknown FILTER keeps the
	 * unfiltered query.
	 */
	public Cursor fetchRuleCategories(String ElementID, Integer learnerID, String UnitID, String FILTER, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, serverID.toString()};
		
		String MY_QUERY = "SELECT RC.*  FROM rules R " + 
							" INNER JOIN learner_rules LR ON R.RuleID=LR.RuleID " + 
							" INNER JOIN rule_categories RC ON R.RuleCategoryID=RC.RuleCategoryID" + 
							" WHERE LR.learner_ID = ? AND LR.UnitID= ? AND LR.ElementID= ? AND R.serverID= ?";
		
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			MY_QUERY = "SELECT RC.* FROM rules R " + 
						" INNER JOIN learner_rules LR ON R.RuleID=LR.RuleID " +
						" INNER JOIN rule_categories RC ON R.RuleCategoryID=RC.RuleCategoryID" + 
						" WHERE LR.learner_ID = ? AND LR.UnitID= ? AND LR.ElementID= ? AND (LR.RuleCompleted='1' OR LR.RuleGroupCompleted='1') AND R.serverID= ?";
		}
		else
		{
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				MY_QUERY = "SELECT RC.* FROM rules R " + 
							" INNER JOIN learner_rules LR ON R.RuleID=LR.RuleID " +
							" INNER JOIN rule_categories RC ON R.RuleCategoryID=RC.RuleCategoryID" + 
							" WHERE LR.learner_ID = ? AND LR.UnitID= ? AND LR.ElementID= ? AND LR.Progress!=100 AND R.serverID= ?";
			}
			else
			{
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					MY_QUERY = "SELECT RC.* FROM rules R " + 
							" INNER JOIN learner_rules LR ON R.RuleID=LR.RuleID " +
							" INNER JOIN rule_categories RC ON R.RuleCategoryID=RC.RuleCategoryID" + 
							" WHERE LR.learner_ID = ? AND LR.UnitID= ? AND LR.ElementID= ? AND LR.Required=0 AND R.serverID= ?";
				}
			}
		}
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	

	
	
	/**
	 * Unfiltered RuleTypeID 1 rules for one element. It returns the same rows and columns as the
	 * final else branch of the FILTER overload, written as a comma join.
	 */
	public Cursor fetchRules_PC(String ElementID, Integer learnerID, String UnitID, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, serverID.toString()};
		
		String MY_QUERY = "SELECT * FROM rules, learner_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? " +
				    											"AND learner_rules.RuleID=rules.RuleID AND rules.RuleTypeID=1 AND rules.serverID= ?";

		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * This overload is picked over the FILTER one when the fourth argument is an Integer instead
	 * of a String. It keeps only rules listed in assessment_rules for that assessment and returns
	 * only rules columns. DISTINCT then folds a rule that matches several learner_rules or
	 * assessment_rules rows into a single row.
	 */
	public Cursor fetchRules_PC(String ElementID, Integer learnerID, String UnitID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, AssessmentID.toString(), serverID.toString()};
		
		String MY_QUERY = 	"SELECT DISTINCT rules.* " +
							"FROM rules, learner_rules, assessment_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID= ? AND learner_rules.ElementID= ? AND learner_rules.RuleID=rules.RuleID " +
							"AND rules.RuleTypeID=1 AND rules.RuleID=assessment_rules.RuleID AND assessment_rules.Assessment_id= ? AND rules.serverID= ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);		
	}
	
	/**
	 * RuleTypeID 2 counterpart of the assessment overload above, but it uses SELECT * and no
	 * DISTINCT. The cursor therefore holds rules, learner_rules and assessment_rules columns, and
	 * a rule repeats once for each matching assessment_rules row.
	 */
	public Cursor fetchRules_RANGE(String ElementID, Integer learnerID, String UnitID, Integer AssessmentID, Integer serverID)
	{
		// Integer.toString unboxes each argument, so a null Integer throws NullPointerException
		// before any query runs, just as toString() does in the other methods.
		String[] params = new String[] {Integer.toString(learnerID), UnitID, ElementID, Integer.toString(AssessmentID), Integer.toString(serverID)};
		
		String MY_QUERY = "SELECT * FROM rules, learner_rules, assessment_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID = ? AND learner_rules.ElementID = ? AND learner_rules.RuleID=rules.RuleID " + 
				"AND rules.RuleTypeID=2 AND rules.RuleID=assessment_rules.RuleID AND assessment_rules.Assessment_id = ? AND rules.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Rules of one category in one element that belong to the assessment, returned with the
	 * learner's progress columns. The rule_categories join adds no columns but drops rules whose
	 * category row is missing. There are six placeholders, bound as learner, unit, element,
	 * category, assessment, server.
	 */
	public Cursor fetchRulesForAssessmentPreview(String ElementID, Integer learnerID, String UnitID, String CategoryID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {Integer.toString(learnerID), UnitID, ElementID, CategoryID, Integer.toString(AssessmentID), Integer.toString(serverID)};

		String MY_QUERY = "SELECT rules.*, learner_rules.* FROM rules " + 
							"INNER JOIN learner_rules ON rules.RuleID=learner_rules.RuleID " + 
							"INNER JOIN rule_categories ON rule_categories.RuleCategoryID=rules.RuleCategoryID " +
							"INNER JOIN assessment_rules ON assessment_rules.RuleID=rules.RuleID " +
							"WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID = ? AND learner_rules.ElementID = ? AND rules.RuleCategoryID = ? AND assessment_rules.Assessment_id = ? AND rules.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Returns one row per matching rule, not per category, with columns from all four tables. A
	 * category with several assessed rules therefore appears once for each of them.
	 */
	public Cursor fetchRuleCategoriesForAssessmentPreview(String ElementID, Integer learnerID, String UnitID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {Integer.toString(learnerID), UnitID, ElementID, Integer.toString(AssessmentID), Integer.toString(serverID)};
		
		String MY_QUERY = "SELECT * FROM rule_categories, rules, learner_rules, assessment_rules WHERE learner_rules.learner_ID = ? AND learner_rules.UnitID = ? AND learner_rules.ElementID = ? AND learner_rules.RuleID=rules.RuleID " +
						"AND rule_categories.RuleCategoryID=rules.RuleCategoryID AND rules.RuleID=assessment_rules.RuleID AND assessment_rules.Assessment_id = ? AND rules.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Elements of one unit that have at least one rule in the assessment, folded by DISTINCT to
	 * one row each. serverID is bound twice, once for elements and once for learner_rules.
	 */
	public Cursor fetchElementsForDraftAssessmentPreview(String UnitID, Integer learnerID, Integer StanardID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {UnitID, Integer.toString(AssessmentID), Integer.toString(serverID), Integer.toString(serverID)};
		
		String MY_QUERY = "SELECT DISTINCT elements.ElementID, elements.Title, elements.Ref, elements._id FROM elements, learner_rules, rules, assessment_rules " +
							"WHERE elements.UnitID = ? AND elements.ElementID=learner_rules.ElementID AND learner_rules.RuleID=rules.RuleID AND rules.RuleID=assessment_rules.RuleID " +
							"AND assessment_rules.Assessment_id = ? AND elements.serverID = ? AND learner_rules.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * The unfiltered query lists the learner's elements through learner_elements and returns every
	 * element column. The filtered queries reach elements through learner_rules and return only
	 * ElementID, Title, Ref and _id, so any other column exists only in the unfiltered cursor.
	 * Under a filter, an element appears as soon as one of its rules for this learner passes it.
	 */
	public Cursor fetchElements(String UnitID, Integer learnerID, Integer StanardID, String FILTER, Integer serverID)
	{
		Cursor myCursor;
		String[] params = {learnerID.toString(), UnitID, serverID.toString(), serverID.toString()};
		
		String MY_QUERY = "SELECT DISTINCT elements.* FROM elements INNER JOIN learner_elements ON elements.ElementID=learner_elements.ElementID WHERE learner_elements.learner_ID = ? " +
							"AND learner_elements.UnitID= ? AND elements.serverID= ? AND learner_elements.serverID= ?";
		
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			// The filtered queries join learner_rules and rules instead of learner_elements. They
			// bind UnitID, learnerID and then serverID twice, so they need this separate array. The
			// params array is kept for the unfiltered query.
			String[] params2 = {UnitID, learnerID.toString(), serverID.toString(), serverID.toString()};
			MY_QUERY = "SELECT DISTINCT elements.ElementID, elements.Title, elements.Ref, elements._id FROM elements INNER JOIN learner_rules ON elements.ElementID = learner_rules.ElementID " + 
						"INNER JOIN rules ON learner_rules.RuleID = rules.RuleID WHERE elements.UnitID = ? AND learner_rules.learner_ID = ? AND (learner_rules.RuleCompleted= '1' OR learner_rules.RuleGroupCompleted = '1') " +
						"AND rules.serverID= ? AND elements.serverID = ?";
			
			myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
		}
		else
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				String[] params2 = {UnitID, learnerID.toString(), serverID.toString(), serverID.toString()};
				MY_QUERY = "SELECT DISTINCT elements.ElementID, elements.Title, elements.Ref, elements._id FROM elements INNER JOIN learner_rules ON elements.ElementID=learner_rules.ElementID INNER JOIN rules ON learner_rules.RuleID=rules.RuleID " +
							 "WHERE elements.UnitID= ? AND learner_rules.learner_ID = ? AND learner_rules.Progress!='100' AND rules.serverID= ? AND elements.serverID= ?";
				
				myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
			}
			else
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					String[] params2 = {UnitID, learnerID.toString(), serverID.toString(), serverID.toString()};
					MY_QUERY = "SELECT DISTINCT elements.ElementID, elements.Title, elements.Ref, elements._id FROM elements INNER JOIN learner_rules ON elements.ElementID=learner_rules.ElementID INNER JOIN rules ON learner_rules.RuleID=rules.RuleID " +
								 "WHERE elements.UnitID= ? AND learner_rules.learner_ID = ? AND learner_rules.Required=0 AND rules.serverID= ? AND elements.serverID= ?";
					
					myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
				}
				else
					myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return myCursor;
	}
	
	/**
	 * Rules of one category in one element, with their learner_rules columns. The learner, unit
	 * and element conditions sit in the join's ON clause and each filter is appended after the
	 * server condition. Every variant therefore binds the same five params in the order learner,
	 * unit, element, category, server.
	 */
	public Cursor fetchRules2(String ElementID, Integer learnerID, String UnitID, String CategoryID, String FILTER, Integer serverID)
	{
		String[] params = {learnerID.toString(), UnitID, ElementID, CategoryID, serverID.toString()};
		
		String MY_QUERY = "SELECT R.*, LR.* FROM rules R INNER JOIN learner_rules LR ON R.RuleID=LR.RuleID " +
											"AND LR.learner_ID = ? AND LR.UnitID = ? AND LR.ElementID = ? " +
											"INNER JOIN rule_categories RC ON R.RuleCategoryID=RC.RuleCategoryID " +
											"WHERE R.RuleCategoryID = ? AND R.serverID = ?";
		
		// FILTER narrows the rules as in fetchRuleCategories; any other value keeps them all.
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			MY_QUERY += " AND (LR.RuleCompleted='1' OR LR.RuleGroupCompleted='1')";
		}
		else if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
		{
			MY_QUERY += " AND LR.Progress!=100";
		}
		else if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
		{
			MY_QUERY += " AND LR.Required=0";
		}
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Units of one standard, held by the learner, that have rules in the given assessment.
	 * serverID is bound four times, once each for rules, learner_units, standards and units, which
	 * makes seven params in placeholder order.
	 */
	public Cursor fetchAssessmentUnitsForPreview(Integer learnerID, Integer standardID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {Integer.toString(learnerID), Integer.toString(standardID), Integer.toString(AssessmentID), Integer.toString(serverID), Integer.toString(serverID), Integer.toString(serverID), Integer.toString(serverID)};
		
		String MY_QUERY = "SELECT DISTINCT units.UnitID, units.Title, units._id " +
							"FROM learner_units, standards, units, assessment_rules, rules " +
							"WHERE learner_units.learner_ID = ? AND units.UnitID=learner_units.UnitID AND units.StandardID = ? AND learner_units.UnitID=rules.UnitID AND rules.RuleID=assessment_rules.RuleID " +
							"AND assessment_rules.Assessment_id = ? AND rules.serverID = ? AND learner_units.serverID = ? AND standards.serverID = ? AND units.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Builds a flat list in cursor order: each unit record (type 0, display ID from Display) is
	 * followed at once by its element records (type 1, display ID from Ref). For two units with
	 * three elements and one element, the list is U1, E, E, E, U2, E, six records in all. A unit
	 * with no elements still appears, followed directly by the next unit.
	 */
	public ArrayList<UnitElementRecord> fetchUnitsAndElements(Integer learnerID, Integer serverID, AssessmentTask task, Integer loadFromTemplateID)
	{
		String[] params = {learnerID.toString(), serverID.toString()};
		ArrayList<UnitElementRecord> recordsToReturn = new ArrayList<UnitElementRecord>();
		
		// The join matches StandardID and serverID as well as UnitID, so a unit counts only when
		// the learner holds it under the same standard on the same server.
		String MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.Display FROM units U " + 
						"INNER JOIN learner_units LU ON U.UnitID=LU.UnitID AND U.StandardID = LU.StandardID AND U.serverID = LU.serverID WHERE LU.learner_ID= ? AND LU.serverID= ? ";
		
		Cursor unitsCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		while(unitsCursor.moveToNext())
		{
			String ID = unitsCursor.getString(unitsCursor.getColumnIndex("UnitID"));
			String Title = unitsCursor.getString(unitsCursor.getColumnIndex("Title"));
			String Display = unitsCursor.getString(unitsCursor.getColumnIndex("Display"));
			
			// record type 0 marks a unit
			UnitElementRecord tmpRecord = new UnitElementRecord(ID, Title, 0, null);
			tmpRecord.setDisplayID(Display);
			recordsToReturn.add(tmpRecord);
			
			// One element query runs for each unit, and its cursor is closed before the next unit
			// is read, so at most two cursors are open at once.
			Cursor elementsCursor = getElementsForUnit(learnerID, serverID, ID);
		
			while(elementsCursor.moveToNext())
			{
				String elementID = elementsCursor.getString(elementsCursor.getColumnIndex("ElementID"));
				String elementTitle = elementsCursor.getString(elementsCursor.getColumnIndex("Title"));
				String ref = elementsCursor.getString(elementsCursor.getColumnIndex("Ref"));
				
				// record type 1 marks an element
				UnitElementRecord elementRecord = new UnitElementRecord(elementID, elementTitle, 1, null);
				elementRecord.setDisplayID(ref);
				
				recordsToReturn.add(elementRecord);
			}
			elementsCursor.close();
		}
		unitsCursor.close();
		
		return recordsToReturn;
	}
	
	/**
	 * Elements the learner holds in one unit, leaving out any whose title is exactly 'Scope' or
	 * 'Knowledge'; fetchUnitsAndElements builds its element records from this. Unlike
	 * fetchElements, this query has no DISTINCT.
	 */
	public Cursor getElementsForUnit(Integer learnerID, Integer serverID, String UnitID)
	{
		String[] params = {learnerID.toString(), UnitID, serverID.toString(), serverID.toString()};
		
		String MY_QUERY = "SELECT elements.* FROM elements INNER JOIN learner_elements ON elements.ElementID=learner_elements.ElementID WHERE learner_elements.learner_ID = ? " +
				"AND learner_elements.UnitID= ? AND elements.serverID= ? AND learner_elements.serverID= ? AND elements.Title != 'Scope' AND elements.Title != 'Knowledge'";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Units of one standard for the learner, sorted by Display and returned with the learner's
	 * unit Progress. The unfiltered query binds standard, learner, server. The filtered queries
	 * join learner_rules and bind learnerID twice (for LR and LU) and serverID twice (for LU and
	 * U), which is why params2 has five entries. Only the unfiltered join also matches serverID
	 * between units and learner_units. Under a filter, a unit passes when any of its rules meets
	 * the condition.
	 */
	public Cursor fetchUnits(Integer learnerID, Integer StanardID, String FILTER, Integer serverID)
	{
		String[] params = {StanardID.toString(), learnerID.toString(), serverID.toString()};
		Cursor myCursor;
		
		String MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.Display, LU.Progress, U._id FROM units U " + 
						"INNER JOIN learner_units LU ON U.UnitID=LU.UnitID AND U.serverID = LU.serverID WHERE LU.StandardID= ? AND LU.learner_ID= ? AND LU.serverID= ? " +
						"ORDER BY U.Display ASC";
		
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			String[] params2 = {StanardID.toString(), learnerID.toString(), learnerID.toString(), serverID.toString(), serverID.toString()};
			
			MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.Display, LU.Progress, U._id FROM units U " +
					"INNER JOIN learner_units LU ON U.UnitID=LU.UnitID " +
					"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID " +
					"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
					"WHERE LU.StandardID = ? AND LR.learner_ID= ? AND LU.learner_ID= ? " +
					"AND (LR.RuleCompleted='1' OR LR.RuleGroupCompleted='1') AND LU.serverID= ? AND U.serverID= ?" +
					"ORDER BY U.Display ASC";
			
			myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
		}
		else
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				String[] params2 = {StanardID.toString(), learnerID.toString(), learnerID.toString(), serverID.toString(), serverID.toString()};
				
				MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.Display, LU.Progress, U._id FROM units U " +
						"INNER JOIN learner_units LU ON U.UnitID=LU.UnitID " +
						"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID " +
						"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
						"WHERE LU.StandardID= ? AND LR.learner_ID= ? AND LU.learner_ID= ? " +
						"AND (LR.Progress!='100') AND LU.serverID= ? AND U.serverID= ?" +
						"ORDER BY U.Display ASC";
				
				myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
			}
			else
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					String[] params2 = {StanardID.toString(), learnerID.toString(), learnerID.toString(), serverID.toString(), serverID.toString()};
					
					MY_QUERY = "SELECT DISTINCT U.UnitID, U.Title, U.Display, LU.Progress, U._id FROM units U " +
							"INNER JOIN learner_units LU ON U.UnitID=LU.UnitID " +
							"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID " +
							"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
							"WHERE LU.StandardID= ? AND LR.learner_ID= ? AND LU.learner_ID= ? " +
							"AND (LR.Required=0) AND LU.serverID= ? AND U.serverID= ?" +
							"ORDER BY U.Display ASC";
					
					myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params2);
				}
				else
					myCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params);
		
		return myCursor;
	}
	
	/**
	 * Standards the learner holds, ordered from lowest to highest learner progress. The learner's
	 * Progress comes back under the alias learners_progress, which keeps it apart from the
	 * standards columns in S.*. The filtered variants reach rules through units and learner_rules,
	 * with the learner link placed in the join, and bind serverID three times, for S, R and LS.
	 */
	public Cursor fetchStandards(Integer learnerID, String FILTER, Integer serverID)
	{
		Cursor myCursor;
		String[] params = {learnerID.toString(), serverID.toString(), serverID.toString()};
		
		String MY_QUERY = "SELECT DISTINCT LS.StandardID, LS.Progress learners_progress, S.* FROM standards S " + 
							"INNER JOIN learner_standards LS ON S.StandardID=LS.StandardID WHERE LS.learner_ID = ? AND S.serverID = ? AND LS.serverID= ? " + 
							"ORDER BY LS.Progress ASC";
		
		if(FILTER.equalsIgnoreCase("COMPLETED"))
		{
			String[] params2 = {learnerID.toString(), serverID.toString(), serverID.toString(), serverID.toString()};
			
			MY_QUERY = "SELECT DISTINCT LS.StandardID, LS.Progress learners_progress, S.* FROM standards S " +
					"INNER JOIN learner_standards LS ON S.StandardID=LS.StandardID " +
					"INNER JOIN units U ON S.StandardID=U.StandardID " +
					"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID AND LR.learner_ID=LS.learner_ID " +
					"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
					"WHERE LS.learner_ID = ? AND S.serverID= ? AND (LR.RuleCompleted='1' OR LR.RuleGroupCompleted='1') AND R.serverID= ? AND LS.serverID= ?" +
					"ORDER BY LS.Progress ASC";
			
			myCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params2);
		}
		else
			if(FILTER.equalsIgnoreCase("NOT_COMPLETED"))
			{
				String[] params2 = {learnerID.toString(), serverID.toString(), serverID.toString(), serverID.toString()};
				
				MY_QUERY = "SELECT DISTINCT LS.StandardID, LS.Progress learners_progress, S.* FROM standards S " +
						"INNER JOIN learner_standards LS ON S.StandardID=LS.StandardID " +
						"INNER JOIN units U ON S.StandardID=U.StandardID " +
						"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID AND LR.learner_ID=LS.learner_ID " +
						"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
						"WHERE LS.learner_ID= ? AND S.serverID= ? AND (LR.Progress!='100') AND R.serverID= ? AND LS.serverID= ?" +
						"ORDER BY LS.Progress ASC";
				
				myCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params2);
			}
			else
				if(FILTER.equalsIgnoreCase("NOT_REQUIRED"))
				{
					String[] params2 = {learnerID.toString(), serverID.toString(), serverID.toString(), serverID.toString()};
					
					MY_QUERY = "SELECT DISTINCT LS.StandardID, LS.Progress learners_progress, S.* FROM standards S " +
							"INNER JOIN learner_standards LS ON S.StandardID=LS.StandardID " +
							"INNER JOIN units U ON S.StandardID=U.StandardID " +
							"INNER JOIN learner_rules LR ON U.UnitID=LR.UnitID AND LR.learner_ID=LS.learner_ID " +
							"INNER JOIN rules R ON LR.RuleID=R.RuleID " +
							"WHERE LS.learner_ID= ? AND S.serverID= ? AND LR.Required=0 AND R.serverID= ? AND LS.serverID= ?" +
							"ORDER BY LS.Progress ASC";
					
					myCursor = DBAdapter.getDB().rawQuery(MY_QUERY, params2);
				}
				else
					myCursor =  DBAdapter.getDB().rawQuery(MY_QUERY, params);
	
		return myCursor;
	}
	
	/**
	 * Standards of the learner that appear in assessment_rules for the assessment. The three
	 * serverID bindings cover standards, learner_standards and assessment_rules. Progress here is
	 * read from standards, not from learner_standards as in fetchStandards.
	 */
	public Cursor fetchStandardsForDraftAssessmentPreview(Integer learnerID, Integer AssessmentID, Integer serverID)
	{
		String[] params = {Integer.toString(learnerID), Integer.toString(AssessmentID), Integer.toString(serverID), Integer.toString(serverID), Integer.toString(serverID)};
		
		String MY_QUERY = "SELECT DISTINCT standards.StandardID, standards.progress, standards.Title, standards.QualificationTypeID, standards._id " +
				"FROM learner_standards, standards, assessment_rules " +
				"WHERE learner_standards.learner_ID = ? AND learner_standards.StandardID = standards.StandardID AND learner_standards.StandardID=assessment_rules.StandardID " +
				"AND assessment_rules.Assessment_id = ? AND standards.serverID = ?" + 
				"AND learner_standards.serverID = ?" +
				"AND assessment_rules.serverID = ?";
		
		return DBAdapter.getDB().rawQuery(MY_QUERY, params);
	}
	
	/**
	 * Finds the standard that owns a rule by going through the rule's unit. It returns 0 when no
	 * row matches, and takes the first row's value when several match. The RuleID and serverID
	 * conditions sit in the ON clause of the rules join, which filters an inner join just as WHERE
	 * would.
	 */
	public Integer getStandardIDForRule(Integer RuleID, Integer serverID)
	{
		String[] params = {RuleID.toString(), serverID.toString()};
		
		String standardsQuery = "SELECT DISTINCT s.StandardID FROM standards s " +
								"INNER JOIN units u ON s.StandardID=u.StandardID " +
								"INNER JOIN rules r ON u.UnitID=r.UnitID " +
								"AND r.RuleID = ? AND r.serverID = ?";
		
		Cursor ruleStandard = DBAdapter.getDB().rawQuery(standardsQuery, params);
		
		Integer StandardID = 0;
		
		if(ruleStandard.getCount()>0)
		{
			ruleStandard.moveToFirst();
			
			StandardID = ruleStandard.getInt(0);
		}
		ruleStandard.close();
		return StandardID;
	}
	
	/**
	 * Returns the Display value of the element's unit, not its Title. Neither query filters by
	 * serverID, so the first matching row is used each time. If the element row exists but no
	 * units row has its UnitID, the UnitID itself is returned. If no element row exists, the
	 * result is an empty string.
	 */
	public String getUnitTitleFromElementID(String ElementID)
	{
		String title = "";
		String[] params = {ElementID};
		
		String elementQuery = "SELECT UnitID FROM elements WHERE ElementID = ?";
		
		Cursor getTitle = DBAdapter.getDB().rawQuery(elementQuery, params);
		
		if(getTitle.getCount()>0)
		{
			getTitle.moveToFirst();
			
			// At this point title holds the UnitID, and it is overwritten only if the unit lookup
			// below finds a row.
			title = getTitle.getString(getTitle.getColumnIndex("UnitID"));
			
			String[] params2 = {title};
			
			String unitQuery = "SELECT Display FROM units WHERE UnitID = ?";
			
			Cursor getTitle2 = DBAdapter.getDB().rawQuery(unitQuery, params2);
			
			if(getTitle2.getCount()>0)
			{
				getTitle2.moveToFirst();
				
				title = getTitle2.getString(getTitle2.getColumnIndex("Display"));
			}
			getTitle2.close();
		}
		
		getTitle.close();
		
		return title;
	}
	
	/**
	 * Returns the Title of the rule's unit, or an empty string when the rule is not found on that
	 * server. Both arguments are already strings and are bound as given.
	 */
	public String getUnitTitleFromRuleID(String RuleID, String ServerID)
	{
		String ElementTitle = "";
		String[] params = {RuleID, ServerID};
		
		String ruleQuery = "SELECT u.Title FROM units u INNER JOIN rules r ON u.UnitID = r.UnitID WHERE r.RuleID = ? AND r.serverID = ?";
		
		Cursor getTitle = DBAdapter.getDB().rawQuery(ruleQuery, params);
		
		if(getTitle.getCount()>0)
		{
			getTitle.moveToFirst();
			
			ElementTitle = getTitle.getString(getTitle.getColumnIndex("Title"));
		}
		
		getTitle.close();
		
		return ElementTitle;
	}
	
	/**
	 * Reads the same Description column under the same conditions as getRuleDescription; this
	 * version takes the IDs as strings.
	 */
	public String getRuleTitleFromID(String RuleID, String ServerID)
	{
		String RuleTitle = "";
		String[] params  = {RuleID, ServerID};
		
		String ruleQuery = "SELECT rules.Description FROM rules WHERE rules.RuleID = ? AND rules.serverID = ?";
		
		Cursor getTitle = DBAdapter.getDB().rawQuery(ruleQuery, params);
		
		if(getTitle.getCount()>0)
		{
			getTitle.moveToFirst();
			
			RuleTitle = getTitle.getString(getTitle.getColumnIndex("Description"));
		}
		
		getTitle.close();
		
		return RuleTitle;
	}
	
	
	/**
	 * SELECT * is used but only Title is read. Each line break in the title becomes a space, so a
	 * title of A, a newline, then B comes back as 'A B'. An unknown standard gives an empty
	 * string.
	 */
	public String getStandardTitle(Integer standardID, Integer serverID)
	{
		String[] params = {Integer.toString(standardID), Integer.toString(serverID)};
		
		String standardsQuery = "SELECT * FROM standards WHERE StandardID = ? AND serverID = ?";
		
		Cursor standardname = DBAdapter.getDB().rawQuery(standardsQuery, params);
		
		String standardName = "";
		
		if(standardname.getCount()>0)
		{
			standardname.moveToFirst();
			
			standardName = standardname.getString(standardname.getColumnIndex("Title"));
			standardName = standardName.replace("\n", " ");
		}
		
		standardname.close();
		
		return standardName;
	}
	
	/**
	 * Returns the rule's Description from the first matching row, or an empty string when no row
	 * matches.
	 */
	public String getRuleDescription(Integer RuleID, Integer serverID)
	{
		String RuleDescription = "";
		String[] params = {Integer.toString(RuleID), Integer.toString(serverID)};
		
		String ruleQuery = "SELECT Description FROM rules WHERE RuleID = ? AND serverID = ?";
		
		Cursor RuleTitleFromID = DBAdapter.getDB().rawQuery(ruleQuery, params);
		
		if(RuleTitleFromID.getCount()>0)
		{
			RuleTitleFromID.moveToFirst();
			
			RuleDescription = RuleTitleFromID.getString(RuleTitleFromID.getColumnIndex("Description"));
		}
		
		RuleTitleFromID.close();
		
		return RuleDescription;
	}
}
