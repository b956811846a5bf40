/*
 * Holds app-wide constant values: build and logging switches, date patterns, preference keys,
 * numeric codes for errors, menu items, analytics events, assessment and review states, servers
 * and activity requests, and web-service call names and paths. There are no methods; other classes
 * read these fields, and NomadUtility reads VOWELS and the Login Types group. Most codes are small
 * integers that are unique only within their own group, so the same number means different things
 * in different groups and a value should be compared only against the group it came from.
 */
package uk.co.cyravan.assessoroffline;

/**
 * Every member is static, so callers read fields through the class name and no instance is needed.
 */
public class NomadConstants {

	/* Build and logging switches */
	public static final boolean STORE_VERSION = true;
	/**
	 * A separate boolean from SERVER_INHOUSE further down; the two are not linked by any code
	 * here.
	 */
	public static final boolean INHOUSE_SERVER = false;
	/**
	 * The combined LOGGING flag below is the OR of these four switches ANDed with a literal true,
	 * so it becomes false only when all four are set to false.
	 */
	public static final boolean LOGGING_PARAMETER = true;
	public static final boolean LOGGING_RESPONSE = true;
	public static final boolean LOGGING_ERROR_LOGS = true;
	public static final boolean LOGGING_DEBUG_LOGS = true;


	/* If this value is set to "true" logs will be enabled */
	public static final boolean LOGGING = true && (LOGGING_PARAMETER || LOGGING_RESPONSE || LOGGING_ERROR_LOGS || LOGGING_DEBUG_LOGS);

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; //Facebook AppID
	/**
	 * Despite the name, this pattern holds only date fields: the day is not zero-padded while the
	 * month is, and there is no time part.
	 */
	public static final String JUST_TIME_FORMAT = "d/MM/yyyy";
	/**
	 * Every field is fixed-width and zero-padded with the largest unit first and a 24-hour clock,
	 * so stored strings sort as text in the same order as the moments they represent.
	 */
	public static final String SAVED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss"; // Used for saving dates to database in uniform format
	/**
	 * Uses slashes where SAVED_DATE_FORMAT uses dashes; SimpleDateFormat must match literal
	 * separators, so a string made with one pattern does not parse with the other.
	 */
	public static final String SAVED_DATE_FORMAT_SHORT = "yyyy/MM/dd";
	/**
	 * Unlike JUST_TIME_FORMAT, the day here is always two digits. Any of these patterns can be
	 * passed as the from or to pattern of NomadUtility.convertDateFormat.
	 */
	public static final String DISPLAY_AND_DOWNLOAD_DATE_FORMAT = "dd/MM/yyyy";
	/**
	 * kk is the hour of day from 1 to 24, whereas HH in SAVED_DATE_FORMAT is the hour from 0 to
	 * 23.
	 */
	public static final String SIGN_DATE_FORMAT = "d/MM/yyyy kk:mm:ss";
	/**
	 * MMM produces a three-letter month name, which comes out in English when the formatter is
	 * built with Locale.ENGLISH as in convertDateFormat.
	 */
	public static final String DISPLAY_FORMAT_DD_MMM_YYYY = "dd MMM yyyy";
	public static final String NOMAD_STORE_FLURRY_API_KEY = "YOUR_FLURRY_STORE_API_KEY"; // Key used on Share App
	public static final String NOMAD_BETA_FLURRY_API_KEY = "YOUR_FLURRY_BETA_API_KEY"; // Key used on Beta App
	public static final String HOCKEY_APP_STORE_ID = "YOUR_HOCKEYAPP_STORE_ID"; // ID used on Share App
	public static final String HOCKEY_APP_BETA_ID = "YOUR_HOCKEYAPP_BETA_ID"; // ID used on Beta App
	public static final String REQUIRE_METHOD_ID_UPDATE = "require_method_id_update";
	public static final String PREFS_FILE = "app_data.xml";
	public static final String PREFS_FIRST_RUN = "first_run";
	public static final int IS_FROM_ASSESSMENT = 0;
	public static final int IS_FROM_ASSESSMENT_PLAN_TASK = 1;
	/**
	 * The role numbering here differs from the Signing Types group, where 1 is assessor and 2 is
	 * learner, so a STARTEDBY value cannot be used as a SIGN_AS value.
	 */
	public static final int STARTEDBY_LEARNER = 1, STARTEDBY_ASSESSOR = 2, STARTEDBY_EMPLOYER = 3;
	
	/**
	 * Text values, not codes, so comparisons against them must use equals and match case exactly.
	 */
	public final static String FEEDBACK_FOUND = "Completed";
	public final static String NO_FEEDBACK_FOUND = "None";
	
	/**
	 * Error codes run from 1 to 8 with no gaps, and each is distinct.
	 */
	public final static int CONNECTION_ERROR = 1;
	public final static int ASSESSMENT_ERROR = 2;
	public final static int GENERAL_ERROR = 3;
	public final static int FILE_MISSING_ERROR = 4;
	public final static int EVIDENCE_NOT_UPLOADED_ERROR = 5;
	public final static int EVIDENCE_TOO_LARGE_ERROR = 6;
	public final static int TOKEN_NOT_VALID = 7;
	public final static int ACCOUNT_SUSPENDED = 8;
	
	/* Message Loading Request Types */
	public final static int ALL_LEARNERS = 0;
	public final static int SINGLE_LEARNER = 1;

	/* Learner Pagination Reference */
	public final static int DASHBOARD_ITEM = 0;
	/**
	 * The menu item codes run from 0 to 10 with no gaps, one per entry.
	 */
	public final static int LEARNER_ITEM = 1;
	public final static int TASKS_ITEM = 2;
	public final static int EVIDENCE_ITEM = 3;
	public final static int SYNC_ITEM = 4;
	public final static int MESSAGES_ITEM = 5;
	public final static int SUPPORT_ITEM = 6;
	public final static int WEBSITE_ITEM = 7;
	public final static int ANNOUNCEMENTS = 8;
	public final static int CUSTOM_DATA_FORMS = 9;
	public final static int CALENDAR = 10;

	/* Google Analytics */
	public final static int USER_CLICKS_DASHBOARD = 1;
	/**
	 * Learner and assessor codes reuse the same numbers, for example LEARNER_CLICKS_TASKS and
	 * ASSESSOR_CLICKS_MORE_LEARNERS are both 2, so an event number identifies the click only
	 * together with the user's role.
	 */
	public final static int LEARNER_CLICKS_TASKS = 2;
	public final static int LEARNER_CLICKS_MESSAGES = 3;
	public final static int LEARNER_CLICKS_ANNOUNCEMENTS = 4;
	public final static int LEARNER_CLICKS_SUPPORT = 5;
	public final static int LEARNER_CLICKS_WEBSITE = 6;
	public final static int LEARNER_CLICKS_LOGOUT = 7;
	public final static int ASSESSOR_CLICKS_MORE_LEARNERS = 2;
	/**
	 * Declaration order here is not numeric order: assessor tasks is 4 while the evidence menu
	 * item below is 3.
	 */
	public final static int ASSESSOR_CLICKS_TASKS = 4;
	public final static int ASSESSOR_CLICKS_SLIDE_OUT_MENU_EVIDENCE = 3;
	public final static int ASSESSOR_CLICKS_MESSAGES = 5;
	public final static int ASSESSOR_CLICKS_ANNOUNCEMENTS = 6;
	public final static int ASSESSOR_CLICKS_SUPPORT = 7;
	public final static int ASSESSOR_CLICKS_WEBSITE = 8;
	public final static int ASSESSOR_CLICKS_LOGOUT = 9;

	/* WebService Call Types */
	public final static String WEB_SERVICE_CALL_GAP_ANALYSIS = "UserGapAnalysis";
	/**
	 * Call type names are held as exact strings, so spelling and case are part of the value.
	 */
	public final static String WEB_SERVICE_CALL_GET_PLANS = "GetAssessmentPlans";
	public final static String WEB_SERVICE_CALL_PROFILE = "Profile";
	public final static String WEB_SERVICE_CALL_UPLOAD_ASSESSMENT = "CreateAssessments";
	public final static String WEB_SERVICE_CALL_UPLOAD_PLAN = "UploadAssessmentPlans";
	public final static String WEB_SERVICE_CALL_UPLOAD_REVIEW = "UploadReviews";
	public final static String WEB_SERVICE_CALL_GET_ALERTS = "UserGetAlerts";
	public final static String WEB_SERVICE_CALL_GET_REVIEWS = "GetReviews";
	
	/* Web Service Server URL Extension */
	public final static String WEB_SERVICE_URL_EXTENSION_UPLOAD_EVIDENCE = "/nomad.asmx/UploadEvidence";
	/**
	 * Both paths begin with a slash, so a base address joined to them by plain concatenation
	 * should not end in one.
	 */
	public final static String WEB_SERVICE_URL_EXTENSION_PROCESS = "/nomad.asmx/Process";

	/* Values to determine if the logging is set ot Debug level */
	public final static Integer LOGGING_DEBUG_LOG_LEVEL = 8;
	/**
	 * LOGGING_DEBUG_LOG_LEVEL above has the same value as LOGGING_DEBUG_LEVEL_8, the highest of
	 * these nine levels.
	 */
	public final static Integer LOGGING_DEBUG_LEVEL_0 = 0,
			LOGGING_DEBUG_LEVEL_1 = 1, LOGGING_DEBUG_LEVEL_2 = 2,
			LOGGING_DEBUG_LEVEL_3 = 3, LOGGING_DEBUG_LEVEL_4 = 4,
			LOGGING_DEBUG_LEVEL_5 = 5, LOGGING_DEBUG_LEVEL_6 = 6,
			LOGGING_DEBUG_LEVEL_7 = 7, LOGGING_DEBUG_LEVEL_8 = 8;

	/* Application Configuration */
	public final static Integer CUSTOMER_VERSION = 1;
	public final static Integer SUPPORT_VERSION = 2;
	/**
	 * APP_TYPE picks between the two configuration values; it is currently CUSTOMER_VERSION, so it
	 * reads 1.
	 */
	public final static Integer APP_TYPE = CUSTOMER_VERSION;

	/* Assessment Plan Template Used */
	public final static Integer ASSESSMENT_PLAN_TEMPLATE = 2;
	public final static Integer NEW_ASSESSMENT_PLAN = 3;

	/* Messaging ThreadTypes */
	public final static Integer ISSUES_ARRISING = 1;
	public final static Integer ASSESSOR_FEEDBACK = 2;
	public final static Integer LEARNER_FEEDBACK = 3;

	/* Action Types Used to determine what action should be taken on the Assessment Screens */
	public static Integer SAVE = 1;
	/**
	 * UNLOCK, like SAVE above it, is a plain static field and not final, so any code can reassign
	 * it and it cannot serve as a switch case label. Its value 2 differs from UNLOCK_REVIEW, which
	 * is 3.
	 */
	public static Integer UNLOCK = 2;

	/* Record Frequency Used when recording audio */
	public final static Integer RECORDING_FREQUENCY = 11025;

	/* Assessment Plan Types */
	public final static Integer ASSESSMENT_PLAN_TYPE_NOT_SET = 0;
	/**
	 * Plan types run from 0, meaning not set, to 4; the two merged types are 3 and 4.
	 */
	public final static Integer ASSESSMENT_PLAN_TYPE_NORMAL_ACTIVITY_TASKS = 1;
	public final static Integer ASSESSMENT_PLAN_TYPE_NORMAL_FUTURE_PLANNED_ASSESSMENTS = 2;
	public final static Integer ASSESSMENT_PLAN_TYPE_MERGED_ACTIVITY_TASK = 3;
	public final static Integer ASSESSMENT_PLAN_TYPE_MERGED_ASSESSMENT_TASK = 4;

	/* Assessment Plan Mode ID's */
	public final static Integer ASSESSMENT_PLAN_MODE_ID_NOT_SET = 0;
	public final static Integer ASSESSMENT_PLAN_MODE_ID_NORMAL = 1;
	public final static Integer ASSESSMENT_PLAN_MODE_ID_MERGED = 2;

	/* HTML Version Constants */
	public final static Integer RELEASE_2_34_VERSION = 0;
	/**
	 * The numbers rise in step with the release named, so ordered comparisons follow release
	 * order; 5 is not assigned to any release.
	 */
	public final static Integer RELEASE_2_35_VERSION = 1;
	public final static Integer RELEASE_2_36_VERSION = 2;
	public final static Integer RELEASE_3_0_VERSION = 3;
	public final static Integer RELEASE_3_04_VERSION = 4;
	public final static Integer RELEASE_3_12_VERSION = 6;
	public final static Integer RELEASE_3_13_VERSION = 7;
	public final static Integer RELEASE_3_14_VERSION = 8;
	public final static Integer RELEASE_3_15_VERSION = 9;
	public final static Integer RELEASE_3_16_VERSION = 10;
	public final static Integer RELEASE_3_23_VERSION = 11;
	public final static Integer RELEASE_3_25_VERSION = 12;

	/* HTML Award Types */
	public final static Integer HOLISTIC = 1, PER_CRITERIA = 2;	

	/* Assessment Types */
	public final static Integer ASSESSMENT_FINISH_ONLINE = 1, ASSESSMENT_SIGN = 2;
	/**
	 * These overlap the 1 and 2 used by ASSESSMENT_FINISH_ONLINE and ASSESSMENT_SIGN on the line
	 * above, so the two sets are separate code spaces.
	 */
	public final static Integer PLANNED_ASSESSMENT = 1, TEMPLATE_ASSESSMENT = 2,
								DRAFT_ASSESSMENT = 3, WQ_ASSESSMENT = 4;


	/* Constant to state where a file has been selected from to save */
	public final static Integer SAVEAUDIOFROMGALLERY = 1, SAVEAUDIOFROMRECORDING = 2,
		SAVEPHOTOFROMGALLERY = 3, SAVEPHOTOFROMCAMERA = 4, SAVEVIDEOFROMGALLERY = 5,
		SAVEVIDEOFROMCAMERA = 6, SAVE_OTHER_FILETYPE = 7;

	/* Social Networking Login Methods */
	public final static Integer FACEBOOKKEYCHAINLOGIN = 0, FACEBOOKPROFILELOGIN = 1, 
			EMAILKEYCHAINLOGIN = 2, EMAILPROFILELOGIN = 3, STANDARDLOGIN = 4;

	/* Server Version Constants */
	public final static Integer SERVER_LIVE = 0;
	/**
	 * Server codes run from 0 to 6 with no gaps.
	 */
	public final static Integer SERVER_DEMO = 1;
	public final static Integer SERVER_QA = 2;
	public final static Integer SERVER_NOMAD_UAT1 = 3;
	public final static Integer SERVER_BETA = 4;
	public final static Integer SERVER_NOMAD_UAT2 = 5;
	public final static Integer SERVER_INHOUSE = 6;

	/* Available Review Status ID's */
	public final static Integer REVIEW_STATUS_ID_NOT_SET = 0;
	/**
	 * Statuses rise from 0, not set, to 5; the three signed states 3 to 5 each add one letter to
	 * the suffix.
	 */
	public final static Integer REVIEW_STATUS_ID_SCHEDULED = 1;
	public final static Integer REVIEW_STATUS_ID_STARTED = 2;
	public final static Integer REVIEW_STATUS_ID_SIGNED_A = 3;
	public final static Integer REVIEW_STATUS_ID_SIGNED_AL = 4;
	public final static Integer REVIEW_STATUS_ID_SIGNED_ALE = 5;

	/* Form ID's */
	public final static Integer ASSESSOR_FORM_ID = 6;
	/**
	 * Form ids are 6, 7 and 9; 8 is not used in this group.
	 */
	public final static Integer LEARNER_FORM_ID = 7;
	public final static Integer EMPLOYER_FORM_ID = 9;

	/* Review Screen Action States */
	public final static Integer UNLOCK_REVIEW = 3;
	/**
	 * Action states are 1, 3, 4, 5 and 6; 2 is not used in this group.
	 */
	public final static Integer ADD_REVIEW = 1;
	public final static Integer EMPLOYER_FEEDBACK = 4;
	public final static Integer ADD_AGREED_ACTION = 5;
	public final static Integer ADD_UNIT_REVIEW = 6;

	/* Review Screen Unit Selection States */
	public final static Boolean ALL_UNITS = true, REVIEWED_UNITS = false;

	/* Amend Review Screen States */
	public final static Integer UPDATE_INDIVIDUAL_REVIEWS_COUNTER = 1;

	/* Dashboard Types */
	public final static Integer LEARNER_DASHBOARD = 100, SELECT_LEARNER = 101;

	/* Login Types */
	public final static Integer AUTHENTICATION = 1,
			COMMAND = 2,
			DOWNLOADFILE= 3,
			LOGINWEB = 4,
			FACEBOOK = 5;

	/* Signing Types */
	public final static Integer SIGN_AS_ASSESSOR = 1,
			SIGN_AS_LEARNER = 2,
			SIGN_AS_EMPLOYER = 3;

	/* Video Audio Tags */
	public final static Integer DISPLAY_ALERT_TAG_USER_CANCEL_VIDEO = 1,
			DISPLAY_ALERT_TAG_PREPARE_VIDEO_ERROR = 2, 
			DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_ILLEGAL = 3, 
			DISPLAY_ALERT_TAG_STARTING_VIDEO_ERROR_EXCEPTION = 4;

	public final static int VALIDATION_IMAGE_SIZE = 32;
	/**
	 * Both lower and upper case vowels are listed, so the check in NomadUtility.beginsWithAVowel
	 * matches either case.
	 */
	public final static String VOWELS = "aeiouAEIOU";

	/* Activity Request Codes */
	public static final int SAVE_EVIDENCE = 3689,
			FILE_SELECT_CODE = 0,
			CAMERA_PIC_REQUEST = 3690,
			GALLERY_PIC_REQUEST = 3691,
			AUDIO_RECORD_REQUEST = 3693,
			AUDIO_GALLERY_REQUEST = 3694,
			VIDEO_RECORD_REQUEST = 3696,
			VIDEO_GALLERY_REQUEST = 3697,
			PREVIEW_EVIDENCE = 4000;

	/* Database Calls Type */
	public final static int DELETE_TABLE_RECORD = 1,
			SAVE_ASSESSMENT = 3, SAVE_REVIEW = 2;

	/* Alert Dialog Background Type */
	public final static int SET_EMPTY_BACKGROUND = 0,
			SET_PLAN_DATE = 1,
			SET_NEXT_PLAN_DATE = 2,
			SET_PLAN_TIME = 3,
			SET_NEXT_PLAN_TIME = 4;


}
