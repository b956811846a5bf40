/*
 * Builds the XML text used to upload one assessment record. The root element is Parameters, which
 * carries the device's Android ID and the learner ID and holds one Assessments element with one
 * Assessment element inside it. The entry method creates an empty DOM document and then calls a
 * fixed sequence of private helpers. Each helper writes attributes or child elements onto that
 * same Assessment element from fields of the syncAssessment record. The child elements come out in
 * the order the helpers append them: Rules, Evidences, SecondaryMethods, then Questions when there
 * are any. The finished document is turned into a string by NomadUtility.docToString.
 */
package uk.co.cyravan.assessoroffline.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import uk.co.cyravan.assessoroffline.NomadConstants;
import uk.co.cyravan.assessoroffline.NomadUtility;
import uk.co.cyravan.assessoroffline.db.EvidenceDAO;

/**
 * Has no fields, so every call builds its own separate document and one instance can be reused for
 * any number of records.
 */
public class AssessmentXmlCreator {

    /**
     * AssessmentSignature decides the Signature attribute, Evidence becomes the assessment-level
     * Evidences list, and context is used only to open EvidenceDAO for per-criteria rules. The
     * method returns an empty string when no parser can be configured and null when serialization
     * throws, so callers see two different failure values.
     */
    public String getAssessmentXMLAsString(syncAssessment AssessmentRecord, ContentResolver contentResolver, Integer AssessmentSignature, Context context, ArrayList<Integer> Evidence) {
        String AssessmentXmlString = "";

        /*
         create xml document.
         */
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder;
        try {
            builder = docFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return "";
        }

        // Every element and attribute below is created through this one document, and all of them
        // are attached under the Parameters root.
        Document doc = builder.newDocument();

        /*
        Root Element - 'Parameters'
         */
        Element rootElement = doc.createElement("Parameters");
        doc.appendChild(rootElement);

        // Device ID
        Attr DeviceID_attr = doc.createAttribute("DeviceID");
        // Reads the platform's ANDROID_ID setting through the supplied ContentResolver, so the
        // root identifies the device that produced the upload.
        DeviceID_attr.setValue(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID));
        rootElement.setAttributeNode(DeviceID_attr);

        // Learner ID
        Attr LearnerID_attr = doc.createAttribute("LearnerID");
        // LearnerID is an object, not a String, so it goes through toString before being stored as
        // an attribute value.
        LearnerID_attr.setValue(AssessmentRecord.LearnerID.toString());
        rootElement.setAttributeNode(LearnerID_attr);
        
        // ASSESSMENTS HOLDER
        Element AssessmentsHolder = doc.createElement("Assessments");
        rootElement.appendChild(AssessmentsHolder);

        // ASSESSMENT
        Element Assessment = doc.createElement("Assessment");
        AssessmentsHolder.appendChild(Assessment);

        // The attribute helpers up to setWrittenFeedback only add attributes, so their order does
        // not change the element tree. The four calls from setAssessmentCriteria to
        // setWrittenQuestions append child elements, so reordering them reorders Rules, Evidences,
        // SecondaryMethods and Questions in the output.
        setAssessmentTemplateID(doc, Assessment, AssessmentRecord);
        setAssessmentOneFileID(doc, Assessment, AssessmentRecord);
        setAssessmentEvidenceTypeID(doc, Assessment, AssessmentRecord);
        setAssessmentMobileID(doc, Assessment, AssessmentRecord);
        setUpdatedAttribute(doc, Assessment, AssessmentRecord);
        setAssessmentTitle(doc, Assessment, AssessmentRecord);
        setAssessmentSupportingEvidence(doc, Assessment, AssessmentRecord);
        setAssessmentVisitTypeID(doc, Assessment, AssessmentRecord);
        setAssessmentTravelTime(doc, Assessment, AssessmentRecord);
        setAssessmentTime(doc, Assessment, AssessmentRecord);
        setAssessmentDate(doc, Assessment, AssessmentRecord);
        setAssessmentMethodID(doc, Assessment, AssessmentRecord);
        setActionTaskID(doc, Assessment, AssessmentRecord);
        setAssessmentRecordedFeebackID(doc, Assessment, AssessmentRecord);
        setAssessmentSignatureIDs(doc, Assessment, AssessmentRecord, AssessmentSignature);
        setAssessmentAssorSignedAttribute(doc, Assessment, AssessmentRecord);
        setWrittenFeedback(doc, Assessment, AssessmentRecord);
        setAssessmentCriteria(doc, Assessment, AssessmentRecord, context);
        setAssessmentEvidence(doc, Assessment, AssessmentRecord, Evidence);
        setSecondaryMethods(doc, Assessment, AssessmentRecord);
        setWrittenQuestions(doc, Assessment, AssessmentRecord);
        setEvidenceHtml(doc, Assessment, AssessmentRecord);

        Attr device = doc.createAttribute("Device");
        device.setValue("Android");

        // Serialization happens only after every helper has run. Anything added to the document
        // after this point would not appear in the returned string.
        try {
            AssessmentXmlString = NomadUtility.docToString(doc);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed conversion returns null rather than the empty string that a parser
            // configuration failure gives.
            AssessmentXmlString = null;
        }

        return AssessmentXmlString;
    }

    /**
     * Runs last, but it only adds an attribute, so it does not move any child element.
     */
    private void setEvidenceHtml(Document doc, Element assessment, syncAssessment assessmentRecord) {
        Attr evidenceHtml_attr = doc.createAttribute("EvidenceHtml");

        // evidenceHtml is converted with toString, so it is not a String field. When it is null
        // the attribute is still written, with the value "1".
        if (assessmentRecord.evidenceHtml != null){
            evidenceHtml_attr.setValue(assessmentRecord.evidenceHtml.toString());
        }else{
            evidenceHtml_attr.setValue("1");
        }

        assessment.setAttributeNode(evidenceHtml_attr);
    }

    private void setAssessmentTemplateID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // TemplateID is written only when it is neither empty nor "0". For example, TemplateID
        // "12" gives TemplateID="12", while "0" or "" writes nothing here and leaves
        // setAssessmentOneFileID to decide.
        if (!AssessmentRecord.TemplateID.equalsIgnoreCase("") && !AssessmentRecord.TemplateID.equalsIgnoreCase("0")) {
            Attr TemplateID_attr = doc.createAttribute("TemplateID");
            TemplateID_attr.setValue(AssessmentRecord.TemplateID);
            Assessment.setAttributeNode(TemplateID_attr);
        }
    }

    private void setAssessmentOneFileID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // This is the exact opposite of the TemplateID test, so at most one of TemplateID and
        // AssessmentID appears. For example, with TemplateID "0" and OneFileID 40 the result is
        // AssessmentID="40". With TemplateID "12" and OneFileID 40, only TemplateID is written.
        if (AssessmentRecord.OneFileID > 0 && (AssessmentRecord.TemplateID.equalsIgnoreCase("") || AssessmentRecord.TemplateID.equalsIgnoreCase("0"))) {
            Attr ass_attr_OneFileID = doc.createAttribute("AssessmentID");
            ass_attr_OneFileID.setValue(Integer.toString(AssessmentRecord.OneFileID));
            Assessment.setAttributeNode(ass_attr_OneFileID);
        }
    }

    private void setAssessmentEvidenceTypeID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // The same perCriteria flag also decides which shape of Rules setAssessmentCriteria
        // writes, so EvidenceTypeID always matches the rule layout that follows it.
        if (AssessmentRecord.perCriteria) {
            Attr ass_attr_EvidenceTypeID = doc.createAttribute("EvidenceTypeID");
            ass_attr_EvidenceTypeID.setValue(Integer.toString(NomadConstants.PER_CRITERIA));
            Assessment.setAttributeNode(ass_attr_EvidenceTypeID);
        } else {
            Attr ass_attr_EvidenceTypeID = doc.createAttribute("EvidenceTypeID");
            ass_attr_EvidenceTypeID.setValue(Integer.toString(NomadConstants.HOLISTIC));
            Assessment.setAttributeNode(ass_attr_EvidenceTypeID);
        }
    }

    private void setAssessmentMobileID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_mobileID = doc.createAttribute("MobileID");
        // MobileID carries the record's local AssessmentID. This is separate from the AssessmentID
        // attribute written from OneFileID.
        ass_attr_mobileID.setValue(Integer.toString(AssessmentRecord.AssessmentID));
        Assessment.setAttributeNode(ass_attr_mobileID);
    }

    private void setUpdatedAttribute(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // Both null and an empty string leave Updated out of the output entirely.
        if (AssessmentRecord.Updated != null && !AssessmentRecord.Updated.equalsIgnoreCase("")) {
            Attr ass_attr_Updated = doc.createAttribute("Updated");
            ass_attr_Updated.setValue(AssessmentRecord.Updated);
            Assessment.setAttributeNode(ass_attr_Updated);
        }
    }

    private void setAssessmentTitle(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_title = doc.createAttribute("Title");
        ass_attr_title.setValue(AssessmentRecord.AssessmentTitle);
        Assessment.setAttributeNode(ass_attr_title);
    }

    private void setAssessmentSupportingEvidence(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // Only null is skipped here. An empty SupportingEvidence string is still written as an
        // empty attribute.
        if (AssessmentRecord.SupportingEvidence != null) {
            Attr ass_attr_SupportingEvidence = doc.createAttribute("SupportingEvidence");
            ass_attr_SupportingEvidence.setValue(AssessmentRecord.SupportingEvidence);
            Assessment.setAttributeNode(ass_attr_SupportingEvidence);
        }
    }

    private void setAssessmentVisitTypeID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // As with SupportingEvidence, only null suppresses VisitTypeID, and an empty value is
        // still written.
        if (AssessmentRecord.VisitType != null) {
            Attr ass_attr_VisitType = doc.createAttribute("VisitTypeID");
            ass_attr_VisitType.setValue(AssessmentRecord.VisitType);
            Assessment.setAttributeNode(ass_attr_VisitType);
        }
    }

    private void setAssessmentTravelTime(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_TravelTime = doc.createAttribute("TravelTime");
        ass_attr_TravelTime.setValue(AssessmentRecord.TravelTime);
        Assessment.setAttributeNode(ass_attr_TravelTime);
    }

    private void setAssessmentTime(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_AssessmentTime = doc.createAttribute("AssessmentTime");
        ass_attr_AssessmentTime.setValue(AssessmentRecord.AssessmentTime);
        Assessment.setAttributeNode(ass_attr_AssessmentTime);
    }

    private void setAssessmentDate(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        if (AssessmentRecord.AssessmentDate != null) {
            Attr ass_attr_AssessmentDate = doc.createAttribute("AssessmentDate");
            // Only non-null dates reach the conversion, and the converted text always has the form
            // yyyy-MM-dd.
            ass_attr_AssessmentDate.setValue(convertAssessmentDate(AssessmentRecord.AssessmentDate));
            Assessment.setAttributeNode(ass_attr_AssessmentDate);
        }
    }

    /**
     * Reorders a day/month/year string into year-month-day. For example, "07/03/yyyy" becomes
     * "yyyy-03-07". Both formatters use Locale.ENGLISH, so the digits do not depend on the device
     * locale.
     */
    public String convertAssessmentDate(String inputDate) {
        SimpleDateFormat outputDateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        SimpleDateFormat inputDateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH);

        String sdNewDate = null;

        Date ddDate;
        try {
            // SimpleDateFormat is lenient by default and parses from the start of the string.
            // Out-of-range fields therefore roll over into the next month or year instead of
            // failing, and any text after the year is ignored.
            ddDate = inputDateFormatter.parse(inputDate);
            sdNewDate = outputDateFormatter.format(ddDate);
        } catch (ParseException e) {
            // When the input does not match dd/MM/yyyy, the current device date is sent instead of
            // dropping the attribute.
            sdNewDate = outputDateFormatter.format(new Date());
        }
        return sdNewDate;
    }

    private void setAssessmentMethodID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_AssessmentMethod = doc.createAttribute("AssessmentMethodID");
        // The method ID comes from the record's getAssessmentMethodID accessor rather than from a
        // field.
        ass_attr_AssessmentMethod.setValue(Integer.toString(AssessmentRecord.getAssessmentMethodID()));
        Assessment.setAttributeNode(ass_attr_AssessmentMethod);
    }

    private void setActionTaskID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_attr_AssessmentActionTaskID = doc.createAttribute("ActionTaskID");
        ass_attr_AssessmentActionTaskID.setValue(Integer.toString(AssessmentRecord.ActionTaskID));
        Assessment.setAttributeNode(ass_attr_AssessmentActionTaskID);
    }

    private void setAssessmentRecordedFeebackID(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // A RecordedFeedbackID of 0 means no AudioFeedback attribute is written. Any other value,
        // including a negative one, is written as it is.
        if (AssessmentRecord.RecordedFeedbackID != 0) {
            Attr ass_attr_AssessmentFeedbackFile = doc.createAttribute("AudioFeedback");
            ass_attr_AssessmentFeedbackFile.setValue(Integer.toString(AssessmentRecord.RecordedFeedbackID));
            Assessment.setAttributeNode(ass_attr_AssessmentFeedbackFile);
        }

    }

    private void setAssessmentSignatureIDs(Document doc, Element Assessment, syncAssessment AssessmentRecord, Integer AssessmentSignature) {
        // The signature attributes depend first on LearnerSigned and only then on the
        // AssessmentSignature argument.
        if (!AssessmentRecord.LearnerSigned.equalsIgnoreCase("")) {
            Attr ass_attr_AssessmentLearnerSigned = doc.createAttribute("LearnerSigned");
            ass_attr_AssessmentLearnerSigned.setValue(AssessmentRecord.LearnerSigned);
            Assessment.setAttributeNode(ass_attr_AssessmentLearnerSigned);

            // Apply the signature.
            if (AssessmentSignature != 1) {
                Attr ass_attr_AssessmentSignatureFile = doc.createAttribute("Signature");
                ass_attr_AssessmentSignatureFile.setValue(Integer.toString(AssessmentSignature));
                Assessment.setAttributeNode(ass_attr_AssessmentSignatureFile);
            }
        } else {
            // When LearnerSigned is empty, Signature is always "0", whatever AssessmentSignature
            // holds.
            Attr ass_attr_AssessmentSignatureFile = doc.createAttribute("Signature");
            ass_attr_AssessmentSignatureFile.setValue("0");
            Assessment.setAttributeNode(ass_attr_AssessmentSignatureFile);
        }
    }

    private void setAssessmentAssorSignedAttribute(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // Both null and empty suppress AssessorSigned, just as they do for Updated.
        if ((AssessmentRecord.AssessorSigned != null) && (!AssessmentRecord.AssessorSigned.equalsIgnoreCase(""))) {

            Attr ass_attr_AssessmentAssessorSigned = doc.createAttribute("AssessorSigned");
            ass_attr_AssessmentAssessorSigned.setValue(AssessmentRecord.AssessorSigned);
            Assessment.setAttributeNode(ass_attr_AssessmentAssessorSigned);
        }
    }

    private void setWrittenFeedback(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        // Learner Feedback
        if (AssessmentRecord.LearnerFeedbackID != null) {
            if (!AssessmentRecord.LearnerFeedbackID.equals("")) {
                if (AssessmentRecord.LearnerFeedbackID != null) {
                    Attr ass_attr_LearnerFeedbackID = doc.createAttribute("LearnerFeedbackID");
                    ass_attr_LearnerFeedbackID.setValue(AssessmentRecord.LearnerFeedbackID);
                    Assessment.setAttributeNode(ass_attr_LearnerFeedbackID);
                }
            }
        }
        // Assessor Feedback
        if (AssessmentRecord.WrittenFeedback != null) {
            Attr ass_attr_AssessmenWrittenFeedback = doc.createAttribute("WrittenFeedback");
            ass_attr_AssessmenWrittenFeedback.setValue(AssessmentRecord.WrittenFeedback);
            Assessment.setAttributeNode(ass_attr_AssessmenWrittenFeedback);
        }
    }

    /**
     * Always appends exactly one Rules element, even when the chosen rule list is empty.
     * Per-criteria rules get nested evidence, while holistic rules carry only their IDs.
     */
    private void setAssessmentCriteria(Document doc, Element Assessment, syncAssessment AssessmentRecord, Context context) {
        Attr ass_rule;
        EvidenceDAO evidenceDAO = new EvidenceDAO(context);

        // RULES

        if (AssessmentRecord.perCriteria) {

            Element RulesHolder = doc.createElement("Rules");
            Assessment.appendChild(RulesHolder);

            // for each rule, create a rule node and add to holder
            for (int x = 0; x < AssessmentRecord.pcRules.size(); x++) {
                Element Rule = doc.createElement("Rule");
                RulesHolder.appendChild(Rule);

                ass_rule = doc.createAttribute("RuleID");
                ass_rule.setValue(AssessmentRecord.pcRules.get(x).RuleID);
                Rule.setAttributeNode(ass_rule);

                // A null WrittenEvidence becomes an empty string, so the Evidence attribute is
                // present on every per-criteria Rule.
                Attr Evidence_attr = doc.createAttribute("Evidence");
                String WrittenEvidence = "";

                if (AssessmentRecord.pcRules.get(x).WrittenEvidence != null) {
                    WrittenEvidence = AssessmentRecord.pcRules.get(x).WrittenEvidence;
                }
                Evidence_attr.setValue(WrittenEvidence);
                Rule.setAttributeNode(Evidence_attr);

                // Evidence
                Element Evidences = doc.createElement("Evidences");
                Rule.appendChild(Evidences);

                // The local EvidenceID of each attached evidence item is looked up through
                // EvidenceDAO.getOneFileIDForEvidence, and the value it returns is what gets
                // written. This means one query runs for each piece of evidence under each rule.
                for (int i = 0; i < AssessmentRecord.pcRules.get(x).Evidence.size(); i++) {
                    Element Evidence = doc.createElement("Evidence");

                    Attr evidence_id = doc.createAttribute("EvidenceID");
                    String oneFileID = evidenceDAO.getOneFileIDForEvidence(Integer.toString(AssessmentRecord.pcRules.get(x).Evidence.get(i).EvidenceID));
                    evidence_id.setValue(oneFileID);

                    Evidence.setAttributeNode(evidence_id);
                    Evidences.appendChild(Evidence);
                }
            }
        } else {
            // If 'Holistic' is chosen
            Element RulesHolder = doc.createElement("Rules");
            Assessment.appendChild(RulesHolder);

            // for each rule, create a rule node and add to holder
            for (int x = 0; x < AssessmentRecord.Rules.size(); x++) {
                Element Rule = doc.createElement("Rule");
                RulesHolder.appendChild(Rule);

                ass_rule = doc.createAttribute("RuleID");
                String RuleID = AssessmentRecord.Rules.get(x).toString();
                if (RuleID == null) {
                    RuleID = "";
                }
                ass_rule.setValue(RuleID);

                Rule.setAttributeNode(ass_rule);
            }
        }
    }

    /**
     * Always appends one Evidences element directly under Assessment, empty when the list is
     * empty. Unlike the per-criteria rule evidence, these IDs are written as given, with no
     * EvidenceDAO lookup.
     */
    private void setAssessmentEvidence(Document doc, Element Assessment, syncAssessment AssessmentRecord, ArrayList<Integer> Evidence) {

        String EvidenceID;
        Attr ass_evidence;

        // EVIDENCES HOLDER
        Element EvidenceHolder = doc.createElement("Evidences");
        Assessment.appendChild(EvidenceHolder);

        // for each evidence, create an evidence node and add to holder
        for (int x = 0; x < Evidence.size(); x++) {
            Element ev = doc.createElement("Evidence");
            EvidenceHolder.appendChild(ev);
            ass_evidence = doc.createAttribute("EvidenceID");

            // Each Integer in the list is written in decimal form. For example, 305 becomes
            // EvidenceID="305".
            EvidenceID = Evidence.get(x).toString();
            if (EvidenceID == null) {
                EvidenceID = "";
            }
            ass_evidence.setValue(EvidenceID);

            ev.setAttributeNode(ass_evidence);
        }
    }

    /**
     * Always appends a SecondaryMethods element. It holds one SecondaryMethod for each list entry,
     * whose MethodID is that entry's toString value, so the element is empty when there are no
     * secondary methods.
     */
    private void setSecondaryMethods(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        Attr ass_method;
        String Method;

        // SECONDARY METHODS HOLDER
        Element MethodsHolder = doc.createElement("SecondaryMethods");
        Assessment.appendChild(MethodsHolder);

        // for each secondary method, create a method node and add to holder
        for (int x = 0; x < AssessmentRecord.SecondaryMethods.size(); x++) {
            Element SecondaryMethod = doc.createElement("SecondaryMethod");
            MethodsHolder.appendChild(SecondaryMethod);
            ass_method = doc.createAttribute("MethodID");

            Method = AssessmentRecord.SecondaryMethods.get(x).toString();
            if (Method == null) {
                Method = "";
            }
            ass_method.setValue(Method);

            SecondaryMethod.setAttributeNode(ass_method);
        }
    }

    /**
     * Each question becomes one Question element with seven attributes copied straight from the
     * question object. Its Criteria children each link a QuestionID to a RuleID.
     */
    private void setWrittenQuestions(Document doc, Element Assessment, syncAssessment AssessmentRecord) {
        String AssessmentID;
        String QuestionID;
        String Order;
        String Question;
        String AnswerID;
        String SavedAnswer;
        String Answer;

        // Unlike Rules, Evidences and SecondaryMethods, the Questions element is left out entirely
        // when the record has no questions.
        if (AssessmentRecord.Questions.size() > 0) {
            // QUESTIONS HOLDER
            Element Questions = doc.createElement("Questions");
            Assessment.appendChild(Questions);

            // for each question, create a question node and add to holder
            for (int x = 0; x < AssessmentRecord.Questions.size(); x++) {
                Element QuestionEle = doc.createElement("Question");
                Questions.appendChild(QuestionEle);

                // Create attributes
                Attr AssessmentIDAttr = doc.createAttribute("AssessmentID");
                Attr QuestionIDAttr = doc.createAttribute("QuestionID");
                Attr OrderAttr = doc.createAttribute("Order");
                Attr QuestionAttr = doc.createAttribute("Question");
                Attr AnswerIDAttr = doc.createAttribute("AnswerID");
                Attr SavedAnswerAttr = doc.createAttribute("SavedAnswer");
                Attr AnswerAttr = doc.createAttribute("Answer");

                // Get values
                AssessmentID = AssessmentRecord.Questions.get(x).AssessmentID;
                QuestionID = AssessmentRecord.Questions.get(x).QuestionID;
                Order = AssessmentRecord.Questions.get(x).Order;
                Question = AssessmentRecord.Questions.get(x).Question;
                AnswerID = AssessmentRecord.Questions.get(x).AnswerID;
                SavedAnswer = AssessmentRecord.Questions.get(x).SavedAnswer;
                Answer = AssessmentRecord.Questions.get(x).Answer;

                // Set values
                AssessmentIDAttr.setValue(AssessmentID);
                QuestionIDAttr.setValue(QuestionID);
                OrderAttr.setValue(Order);
                QuestionAttr.setValue(Question);
                AnswerIDAttr.setValue(AnswerID);
                SavedAnswerAttr.setValue(SavedAnswer);
                AnswerAttr.setValue(Answer);

                // Attach to question element
                QuestionEle.setAttributeNode(AssessmentIDAttr);
                QuestionEle.setAttributeNode(QuestionIDAttr);
                QuestionEle.setAttributeNode(OrderAttr);
                QuestionEle.setAttributeNode(QuestionAttr);
                QuestionEle.setAttributeNode(AnswerIDAttr);
                QuestionEle.setAttributeNode(SavedAnswerAttr);
                QuestionEle.setAttributeNode(AnswerAttr);

                // Create the criteria nodes for this question
                for (int y = 0; y < AssessmentRecord.Questions.get(x).Criteria.size(); y++) {
                    Element CriteriaEle = doc.createElement("Criteria");
                    QuestionEle.appendChild(CriteriaEle);
                    Attr CriteriaQuestionIDAttr = doc.createAttribute("QuestionID");
                    Attr RuleIDAttr = doc.createAttribute("RuleID");

                    String CriteriaQuestionID = AssessmentRecord.Questions.get(x).Criteria.get(y).QuestionID;
                    String RuleID = AssessmentRecord.Questions.get(x).Criteria.get(y).RuleID;

                    CriteriaQuestionIDAttr.setValue(CriteriaQuestionID);
                    RuleIDAttr.setValue(RuleID);

                    CriteriaEle.setAttributeNode(CriteriaQuestionIDAttr);
                    CriteriaEle.setAttributeNode(RuleIDAttr);
                }
            }
        }
    }
}
