/*
 * Builds the sectioned data for the criteria preview in its constructor. It reads the draft
 * criteria of an assessment, turns each RuleID into an AssessmentCriteriaPC with its rule
 * description and evidence records, then groups them by unit title in the order each title is
 * first seen. getAllData and getOneSection only wrap the arrays that were already built. The user
 * and learner sessions in localStorage.userManager must be set before construction.
 */
package uk.co.cyravan.assessoroffline.assessment.preview;

import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.cyravan.assessoroffline.assessment.AssessmentCriteriaPC;
import uk.co.cyravan.assessoroffline.data.AppStorage;
import uk.co.cyravan.assessoroffline.data.EvidenceRecord;
import uk.co.cyravan.assessoroffline.db.AssessmentDAO;
import uk.co.cyravan.assessoroffline.db.OneFileDbAdapter;
import uk.co.cyravan.assessoroffline.db.QualsDAO;
import uk.co.cyravan.assessoroffline.user.UserManager;

public class PreviewPcCriteriaData {

	public final String				TAG					= PreviewPcCriteriaData.class.getSimpleName();
	public ArrayList<AssessmentCriteriaPC>	AssessmentCriteriaPC	= new ArrayList<AssessmentCriteriaPC>();
	private OneFileDbAdapter		DBAdapter;
	private AssessmentDAO			assessmentDAO;
	private UserManager				userManager;
	String[]	titles;
	AssessmentCriteriaPC[][]	data;
	List<String>	elements	= new ArrayList<String>();
	Cursor	CriteriaCounter;

	public PreviewPcCriteriaData(String AssessmentID, OneFileDbAdapter db, AppStorage localStorage) {

		DBAdapter = db;
		QualsDAO qualsDAO = new QualsDAO(localStorage);
		assessmentDAO = new AssessmentDAO(localStorage);
		userManager = localStorage.userManager;

		CriteriaCounter = DBAdapter.fetchDraftCriteria(AssessmentID, userManager.GetUserSession().serverID);

		// Iterate through the PCs and build full data structure for viewing
		if (CriteriaCounter.getCount() > 0) {
			CriteriaCounter.moveToFirst();
			while (!CriteriaCounter.isAfterLast()) {
				String RuleID = CriteriaCounter.getString(CriteriaCounter.getColumnIndex("RuleID"));
				// RuleID is parsed as an int for the description lookup, so a non-numeric value
				// throws NumberFormatException.
				AssessmentCriteriaPC temp = new AssessmentCriteriaPC(RuleID, qualsDAO.getRuleDescription(Integer.valueOf(Integer.parseInt(RuleID)),
						userManager.GetUserSession().serverID));
				// Evidence is fetched for the learner session, and each per-rule cursor is closed
				// before the next rule is read.
				Cursor ruleEvidence = assessmentDAO.fetchPCAssessmentEvidence(userManager.GetLearnerSession().oneFileID,
						userManager.GetUserSession().serverID, AssessmentID, RuleID);
				if (ruleEvidence.getCount() > 0) {
					ruleEvidence.moveToFirst();
					while (!ruleEvidence.isAfterLast()) {
						EvidenceRecord tmpRecord = new EvidenceRecord();
						tmpRecord.EvidenceID = ruleEvidence.getInt(ruleEvidence.getColumnIndex("_id"));
						tmpRecord.EvidenceTitle = ruleEvidence.getString(ruleEvidence.getColumnIndex("fileTitle"));
						tmpRecord.Type = ruleEvidence.getString(ruleEvidence.getColumnIndex("type"));
						temp.Evidence.add(tmpRecord);
						ruleEvidence.moveToNext();
					}
				}
				ruleEvidence.close();
				AssessmentCriteriaPC.add(temp);
				CriteriaCounter.moveToNext();
			}

		}
		CriteriaCounter.close();

		// Second pass: elements keeps each title once in first-seen order, so the titles A, B, A
		// give the sections [A, B].
		for (int i = 0; i < AssessmentCriteriaPC.size(); i++) {
			String RuleID = AssessmentCriteriaPC.get(i).RuleID;
			String elementTitle = qualsDAO.getUnitTitleFromRuleID(RuleID, Integer.toString(userManager.GetUserSession().serverID));
			AssessmentCriteriaPC.get(i).ElementTitle = elementTitle;
			if (!elements.contains(elementTitle)) {
				elements.add(elementTitle);
			}
		}

		titles = new String[elements.size()];

		for (int i = 0; i < elements.size(); i++) {
			titles[i] = elements.get(i);
		}

		int[] dimensions = { titles.length, AssessmentCriteriaPC.size() };
		data = new AssessmentCriteriaPC[dimensions[0]][];
		// Each section's array keeps its criteria in query order.
		for (int i = 0; i < titles.length; i++) {
			ArrayList<AssessmentCriteriaPC> tmpList = new ArrayList<AssessmentCriteriaPC>();
			for (int x = 0; x < AssessmentCriteriaPC.size(); x++) {
				// Matching is case-sensitive, the same way elements was built, so each rule
				// falls into exactly one section.
				if (AssessmentCriteriaPC.get(x).ElementTitle.equals(titles[i]))
					tmpList.add(AssessmentCriteriaPC.get(x));
			}
			data[i] = tmpList.toArray(new AssessmentCriteriaPC[tmpList.size()]);
		}
	}

	public List<Pair<String, List<AssessmentCriteriaPC>>> getAllData() {
		List<Pair<String, List<AssessmentCriteriaPC>>> res = new ArrayList<Pair<String, List<AssessmentCriteriaPC>>>();
		for (int i = 0; i < titles.length; i++) {
			res.add(getOneSection(i));
		}
		return res;
	}

	public Pair<String, List<AssessmentCriteriaPC>> getOneSection(int index) {
		// Arrays.asList gives a fixed-size list backed by the section array.
		return new Pair<String, List<AssessmentCriteriaPC>>(titles[index], Arrays.asList(data[index]));

	}

}
