package portfolioserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the portfolio server that the app talks to: its web service and the mugshots of its
 * website, over HTTPS on the loopback address. It holds its data in memory, loaded at each start
 * from seed.xml; every reply is built from those data and the request, and uploads change them so
 * that later downloads show them. Access tokens are handed out by Authenticate and checked on
 * every call.
 */
public class PortfolioServer {

    /** Key pair of the server, made at first start; the same file is the clients' trust store. */
    static final String KEY_STORE = System.getProperty("javax.net.ssl.trustStore", "target/standin-server.p12");
    static final String SEED = "stubs/portfolioserver/seed.xml";
    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static final String[] DATE_FORMATS = {"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy/MM/dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd", "dd/MM/yyyy HH:mm",
            "dd/MM/yyyy"};

    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // The seed's root element: users, centre, qualification and records, changed by uploads
    private final Element data;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextID;

    /** Starts the server on the given port of the loopback address (0 = a free port). */
    public static PortfolioServer start(int port) throws Exception {
        return new PortfolioServer(port, SEED);
    }

    /** Starts the server on the port given as the first argument and runs until killed. */
    public static void main(String[] args) throws Exception {
        PortfolioServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("https://localhost:" + server.getPort());
    }

    private PortfolioServer(int port, String seed) throws Exception {
        data = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(seed))
                .getDocumentElement();
        for (Element e : elements(data, "*")) {
            NamedNodeMap attributes = e.getAttributes();
            for (int i = 0; i < attributes.getLength(); i++) {
                Attr a = (Attr) attributes.item(i);
                if (a.getName().endsWith("ID") && a.getValue().matches("\\d{1,9}")) {
                    nextID = Math.max(nextID, Integer.parseInt(a.getValue()) + 1);
                }
            }
        }
        for (Element e : children(data, "Evidence")) {
            files.put(e.getAttribute("EvidenceID"), e.getTextContent().getBytes(StandardCharsets.UTF_8));
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Drops every access token handed out, as when the server's sessions expire; each client must authenticate again. */
    public synchronized void forgetTokens() {
        tokens.clear();
    }

    private static synchronized SSLContext sslContext() throws Exception {
        File store = new File(KEY_STORE);
        if (!store.exists()) {
            store.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(
                    Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-keystore", store.getPath(),
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make " + store);
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        try {
            Map<String, String> form = form(exchange);
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                if (path.equals("/users/getmugshot.aspx")) {
                    type = "image/png";
                    body = mugshot(form.get("UserID"));
                } else if (path.equals("/nomad.asmx/GetEvidenceAsFile")) {
                    type = "application/octet-stream";
                    body = evidenceFile(form);
                } else {
                    body = reply(path, form);
                }
            }
            if (body == null) {
                status = 404;
                body = new byte[0];
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Fields of the query and of a form-encoded body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String text = (query == null ? "" : query) + "&"
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            if (!pair.isEmpty()) {
                form.put(URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8),
                        equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private byte[] reply(String path, Map<String, String> form) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("Response");
        doc.appendChild(root);
        switch (path) {
            case "/nomad.asmx/Authenticate":
                authenticate(form, root);
                break;
            case "/nomad.asmx/Process":
            case "/nomad.asmx/ProcessByEmail":
            case "/nomad.asmx/ProcessByFacebook":
                process(form, root);
                break;
            case "/nomad.asmx/UploadEvidence":
                uploadEvidence(form, root);
                break;
            case "/nomad.asmx/LoginWeb":
                if (session(form, root) != null) {
                    root.setAttribute("Ticket", newToken());
                }
                break;
            default:
                return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    private void authenticate(Map<String, String> form, Element root) {
        String code = form.getOrDefault("ActivationCode", "");
        String email = form.getOrDefault("Email", "");
        String password = form.getOrDefault("Password", "");
        Element login = add(root, "Login");
        if (!code.isEmpty() || !email.isEmpty()) {
            Element keychain = code.isEmpty() ? find("Keychain", "Email", email) : find("Keychain", "FacebookToken", code);
            if (keychain == null) {
                login.setAttribute("Result", "User Not Found");
            } else if (code.isEmpty() && !keychain.getAttribute("Password").equals(password)) {
                login.setAttribute("Result", "Incorrect Password");
            } else {
                attributes(add(login, null, "Result", "Successful"), keychain, "KeychainID");
                for (Element account : children(keychain, "Account")) {
                    Element user = find("User", "ID", account.getAttribute("UserID"));
                    if (!user.hasAttribute("Locked")) {
                        attributes(add(login, "Account", "OneFileUserID", user.getAttribute("ID"),
                                "GroupID", user.getAttribute("GroupID"), "AccessToken", token(user)),
                                account, "KeychainAccountID", "ServerKey", "Alias");
                    }
                }
            }
            return;
        }
        Element user = find("User", "Username", form.getOrDefault("Username", ""));
        if (user == null) {
            login.setAttribute("Result", "User Not Found");
        } else if (!user.getAttribute("Password").equals(password)) {
            login.setAttribute("Result", "Incorrect Password");
        } else if (user.hasAttribute("Locked")) {
            login.setAttribute("Result", "User Is Locked Out");
        } else {
            root.setAttribute("AccessToken", token(user));
            attributes(add(login, null, "Result", isLearner(user) ? "Learner" : "Successful"), user,
                    "FirstName", "LastName", "GroupID");
            login.setAttribute("UserID", user.getAttribute("ID"));
        }
    }

    private String token(Element user) {
        String token = newToken();
        tokens.put(token, user.getAttribute("ID"));
        return token;
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    /** Adds the Login element; returns the user the token belongs to, or null if it is refused. */
    private Element session(Map<String, String> form, Element root) {
        String userID = form.getOrDefault("UserID", "");
        Element login = add(root, "Login", "UserID", userID.matches("-?\\d+") ? userID : "0");
        if (!userID.equals(tokens.get(form.getOrDefault("AccessToken", "")))) {
            login.setAttribute("Result", "Invalid Token");
            return null;
        }
        Element user = find("User", "ID", userID);
        attributes(add(login, null, "Result", "Successful"), user, "FirstName", "LastName", "GroupID");
        return user;
    }

    private void process(Map<String, String> form, Element root) throws Exception {
        Element user = session(form, root);
        if (user == null) {
            return;
        }
        String text = form.getOrDefault("Parameters", "");
        Element parameters = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text.isEmpty() ? "<Parameters/>" : text)))
                .getDocumentElement();
        String command = form.getOrDefault("Command", "");
        switch (command) {
            case "Profile":
                if (isLearner(user)) {
                    children(root, "Login").get(0).setAttribute("Result", "Learner");
                }
                profile(user, add(root, "Data"));
                break;
            case "UserGapAnalysis":
                gapAnalysis(user, parameters, add(root, "Data"));
                break;
            case "UserGetAlerts":
                alerts(user, add(root, "Alerts"));
                break;
            case "GetReviews":
                records(user, "Review", add(root, "Data"));
                break;
            case "GetAssessmentPlans":
                records(user, "AssessmentPlan", add(root, "Data"));
                break;
            case "CreateAssessments":
                createAssessments(user, parameters, root);
                break;
            case "UploadAssessmentPlans":
                upload(user, parameters, "AssessmentPlan", "ActionPlanID", "MobileActionPlanID", root);
                break;
            case "UploadReviews":
                upload(user, parameters, "Review", "ReviewID", "MobileReviewID", root);
                break;
            default:
                add(root, "Error", "Message", "Unknown command " + command);
        }
    }

    private void profile(Element user, Element out) {
        Element centre = children(data, "Organisation").get(0);
        copy(out, centre);
        for (String tag : new String[] {"Entry", "Method", "Classroom", "Placement", "Outcome", "WrittenQuestionForm",
                "ContentType"}) {
            for (Element e : children(data, tag)) {
                copy(out, e);
            }
        }
        for (Element learner : learners(user)) {
            Element employer = find("Employer", "ID", learner.getAttribute("EmployerID"));
            Element e = attributes(add(out, "Learner", "Progress", percent(standard(learner), done(learner))),
                    learner, "ID", "FirstName", "LastName", "ClassroomID", "PlacementID", "ExpectedProgress",
                    "ASN", "ALN", "UseReview", "LearningAimTitle", "EmployerID");
            if (employer != null) {
                e.setAttribute("EmployerFirstName", employer.getAttribute("FirstName"));
                e.setAttribute("EmployerLastName", employer.getAttribute("LastName"));
            }
        }
        if (isLearner(user)) {
            return;
        }
        for (Element template : children(data, "Template")) {
            Element e = copy(out, template);
            e.setAttribute("TemplateOrganisationID", centre.getAttribute("ID"));
            for (Element rule : children(e, "Rule")) {
                rule.setAttribute("TemplateID", template.getAttribute("AssessmentID"));
                rule.setAttribute("UnitID", ancestor(rule(rule.getAttribute("RuleID")), "Unit").getAttribute("UnitID"));
            }
            for (Element method : children(e, "SecondaryMethod")) {
                method.setAttribute("AssessmentID", template.getAttribute("AssessmentID"));
            }
        }
        for (Element template : children(data, "AssessmentPlanTemplate")) {
            copy(out, template);
        }
    }

    /** The learner's qualification tree with the progress made by the learner's completed assessments. */
    private void gapAnalysis(Element user, Element parameters, Element out) {
        Element learner = learner(user, parameters.getAttribute("LearnerID"));
        if (learner == null) {
            add(out, "Error", "Message", "Learner not found");
            return;
        }
        String learnerID = learner.getAttribute("ID");
        Set<String> done = done(learner);
        Map<String, Integer> pending = new HashMap<>();
        for (Element assessment : assessments(learnerID, false)) {
            for (Element rule : elements(assessment, "Rule")) {
                pending.merge(rule.getAttribute("RuleID"), 1, Integer::sum);
            }
        }
        Element standard = standard(learner);
        String standardID = standard.getAttribute("StandardID");
        attributes(add(out, "Standard", "Progress", percent(standard, done)), standard, "StandardID", "Title",
                "QualificationTypeID", "QualificationMasterTypeID");
        for (Element category : children(standard, "StandardCategory")) {
            String categoryID = category.getAttribute("StandardCategoryID");
            attributes(add(out, "StandardCategory", "StandardID", standardID), category, "StandardCategoryID",
                    "Title", "MinOption", "MaxOption");
            for (Element unit : children(category, "Unit")) {
                String unitID = unit.getAttribute("UnitID");
                int unitProgress = percent(unit, done);
                attributes(add(out, "Unit", "StandardCategoryID", categoryID, "StandardID", standardID,
                        "UserUnitID", unitID, "Progress", unitProgress, "RulePass", unitProgress == 100 ? 1 : 0),
                        unit, "UnitID", "Display", "Title");
                for (Element element : children(unit, "Element")) {
                    String elementID = element.getAttribute("ElementID");
                    attributes(add(out, "Element", "UnitID", unitID), element, "ElementID", "Ref", "Title");
                    for (Element ruleCategory : children(element, "RuleCategory")) {
                        String ruleCategoryID = ruleCategory.getAttribute("RuleCategoryID");
                        String ruleTypeID = ruleCategory.getAttribute("RuleTypeID");
                        attributes(add(out, "RuleCategory", "ElementID", elementID, "UnitID", unitID), ruleCategory,
                                "RuleCategoryID", "RuleTypeID", "Category", "Order");
                        for (Element group : children(ruleCategory, "RuleGroup")) {
                            int groupProgress = percent(group, done);
                            attributes(add(out, "RuleGroup", "RuleCategoryID", ruleCategoryID, "ElementID", elementID,
                                    "UnitID", unitID, "RuleTypeID", ruleTypeID), group, "RuleGroupID", "Minimum", "Order");
                            for (Element rule : children(group, "Rule")) {
                                String ruleID = rule.getAttribute("RuleID");
                                int isDone = done.contains(ruleID) ? 1 : 0;
                                attributes(add(out, "Rule", "RuleGroupID", group.getAttribute("RuleGroupID"),
                                        "RuleCategoryID", ruleCategoryID, "ElementID", elementID, "UnitID", unitID,
                                        "RuleTypeID", ruleTypeID, "Progress", isDone * 100, "Required", 1,
                                        "Done", isDone, "ToDo", 1 - isDone, "RuleCompleted", isDone,
                                        "RuleGroupCompleted", groupProgress == 100 ? 1 : 0,
                                        "PendingMethodCount", pending.getOrDefault(ruleID, 0),
                                        "GroupProgress", groupProgress), rule, "RuleID", "Order", "Ref", "Description");
                            }
                        }
                    }
                }
            }
        }
        Map<String, String> assessmentOfEvidence = new HashMap<>();
        for (Element task : children(data, "ActionTask")) {
            if (task.getAttribute("LearnerID").equals(learnerID)
                    && find("Assessment", "ActionTaskID", task.getAttribute("ActionTaskID")) == null) {
                copy(out, task).removeAttribute("LearnerID");
            }
        }
        for (Element assessment : assessments(learnerID, false)) {
            String assessmentID = assessment.getAttribute("AssessmentID");
            Element form = find("WrittenQuestionForm", "FormID", assessment.getAttribute("FormID"));
            if (form != null) {
                writtenQuestions(assessment, form, out);
                continue;
            }
            attributes(add(out, "Assessment"), assessment, "AssessmentID", "AssessmentMethodID", "EvidenceTypeID",
                    "Ref", "Title", "OverrideCriteria", "StatusID", "AssessmentDate", "LearnerDate", "DeadlineDate",
                    "ActionTaskID", "Updated", "SupportingEvidence", "VisitTypeID", "TravelTime", "AssessmentTime",
                    "AssessorFeedback", "LearnerFeedback", "LearnerFeedbackID", "EvidenceHtml")
                    .setAttribute("AssessmentDate", date(assessment.getAttribute("AssessmentDate"), "dd/MM/yyyy"));
            for (Element rule : elements(assessment, "Rule")) {
                attributes(add(out, "AssessmentRule", "AssessmentID", assessmentID), rule, "RuleID", "Evidence");
            }
            for (Element evidence : elements(assessment, "Evidence")) {
                assessmentOfEvidence.put(evidence.getAttribute("EvidenceID"), assessmentID);
            }
        }
        for (Element evidence : children(data, "Evidence")) {
            String evidenceID = evidence.getAttribute("EvidenceID");
            if (evidence.getAttribute("LearnerID").equals(learnerID)) {
                attributes(add(out, "Evidence", "AssessmentID", assessmentOfEvidence.getOrDefault(evidenceID, "0"),
                        "Size", files.get(evidenceID).length), evidence, "EvidenceID", "Description", "Extension");
            }
        }
    }

    /** An open written-question assessment with the questions of its form and the rules they cover. */
    private void writtenQuestions(Element assessment, Element form, Element out) {
        String assessmentID = assessment.getAttribute("AssessmentID");
        Element method = find("Method", "ID", assessment.getAttribute("AssessmentMethodID"));
        attributes(add(out, "WrittenQuestionsAssessment", "ActionTaskID", 0, "Date", assessment.getAttribute("AssessmentDate"),
                "MethodRef", method.getAttribute("Ref"), "Method", method.getAttribute("Description"), "OverrideCriteria", 0,
                "DeadlineDate", "", "VisitTypeID", 0, "Updated", ""), assessment, "AssessmentID", "ActionTaskID", "Ref",
                "Title", "AssessmentMethodID", "OverrideCriteria", "StatusID", "AssessmentDate", "DeadlineDate",
                "VisitTypeID", "Updated", "EvidenceTypeID", "SupportingEvidence", "AssessorFeedback")
                .setAttribute("AssessmentDate", date(assessment.getAttribute("AssessmentDate"), "dd/MM/yyyy"));
        int order = 1;
        for (Element question : children(form, "Questions")) {
            Element answered = add(out, "Question", "AssessmentID", assessmentID, "QuestionID", question.getAttribute("QuestionID"),
                    "Order", order++, "Question", question.getAttribute("Question"), "AnswerID", 0, "SavedAnswer", "",
                    "Answer", "", "Accepted", 0, "FormID", form.getAttribute("FormID"));
            // The answers the learner uploaded with the assessment
            for (Element sent : elements(assessment, "Question")) {
                if (sent.getAttribute("QuestionID").equals(question.getAttribute("QuestionID"))) {
                    attributes(answered, sent, "AnswerID", "SavedAnswer", "Answer");
                }
            }
        }
        for (Element criteria : children(form, "Criteria")) {
            copy(out, criteria);
        }
    }

    private void alerts(Element user, Element out) {
        String userID = user.getAttribute("ID");
        Element tasks = add(out, "Tasks");
        Element messages = add(out, "Messages");
        Element announcements = add(out, "Announcements");
        sentTo(userID, "Task", tasks);
        sentTo(userID, "Message", messages);
        String today = LocalDate.now().toString();
        for (Element announcement : children(data, "Announcement")) {
            if (announcement.getAttribute("DateExpires").compareTo(today) >= 0) {
                copy(announcements, announcement);
            }
        }
        for (Element list : new Element[] {tasks, messages, announcements}) {
            list.setAttribute("Count", String.valueOf(list.getChildNodes().getLength()));
        }
    }

    /** Copies the tasks or messages sent to the user into list, each with its sender's name. */
    private void sentTo(String userID, String tag, Element list) {
        for (Element alert : children(data, tag)) {
            if (alert.getAttribute("UserID").equals(userID)) {
                Element e = copy(list, alert);
                e.removeAttribute("UserID");
                e.setAttribute("FromUser", name(find("User", "ID", alert.getAttribute("FromUserID"))));
            }
        }
    }

    /** Reviews or assessment plans of the user's learners, with the forms they use. */
    private void records(Element user, String tag, Element out) {
        Set<String> forms = new HashSet<>();
        for (Element record : children(data, tag)) {
            Element learner = learner(user, record.getAttribute("LearnerID"));
            if (learner == null) {
                continue;
            }
            Element e = copy(out, record);
            if (tag.equals("Review")) {
                for (Element unit : elements(standard(learner), "Unit")) {
                    attributes(add(e, "UnitSummary", "UserUnitID", unit.getAttribute("UnitID")), unit, "Display");
                }
            } else {
                e.setAttribute("LearnerName", name(learner));
                e.setAttribute("AssessorName", name(find("User", "ID", record.getAttribute("AssessorID"))));
            }
            for (Element form : elements(e, "Form")) {
                forms.add(form.getAttribute("ID"));
            }
            for (Element log : elements(e, "Log")) {
                forms.add(log.getAttribute("FormID"));
            }
        }
        for (Element learnerForm : children(data, "LearnerForm")) {
            if (learner(user, learnerForm.getAttribute("LearnerID")) != null) {
                forms.add(copy(out, learnerForm).getAttribute("ID"));
            }
        }
        Element list = add(out, "Forms");
        for (Element form : children(data, "Form")) {
            if (forms.contains(form.getAttribute("ID"))) {
                copy(list, form);
            }
        }
    }

    /** Stores each assessment sent; an assessor's completes it, a learner's stays open for the assessor. */
    private void createAssessments(Element user, Element parameters, Element out) {
        Element learner = learner(user, parameters.getAttribute("LearnerID"));
        for (Element sent : elements(parameters, "Assessment")) {
            String mobileID = sent.getAttribute("MobileID");
            String signature = sent.getAttribute("Signature");
            List<String> evidence = new ArrayList<>();
            for (Element e : elements(sent, "Evidence")) {
                evidence.add(e.getAttribute("EvidenceID"));
            }
            if (sent.hasAttribute("AudioFeedback")) {
                evidence.add(sent.getAttribute("AudioFeedback"));
            }
            String missing = evidence.stream().filter(id -> !files.containsKey(id)).findFirst().orElse(null);
            if (learner == null) {
                add(out, "Assessment", "MobileAssessmentID", mobileID, "IsError", 1, "ErrorCode", 1,
                        "ErrorMessage", "Learner not found");
            } else if (!signature.isEmpty() && !signature.equals("0") && !files.containsKey(signature)) {
                add(out, "Error", "Message", "LearnerSignatureEvidenceID was not found in Evidence");
            } else if (missing != null) {
                add(out, "Error", "Message", "EvidenceID " + missing + " was not found in Evidence");
            } else {
                Element old = find("Assessment", "AssessmentID", sent.getAttribute("AssessmentID"));
                String assessmentID = old != null ? old.getAttribute("AssessmentID") : next();
                Element stored = (Element) data.getOwnerDocument().importNode(sent, true);
                stored.removeAttribute("MobileID");
                stored.setAttribute("AssessmentID", assessmentID);
                stored.setAttribute("Ref", old != null ? old.getAttribute("Ref") : "A" + assessmentID);
                stored.setAttribute("LearnerID", learner.getAttribute("ID"));
                stored.setAttribute("AssessorID", isLearner(user) ? learner.getAttribute("AssessorID") : user.getAttribute("ID"));
                stored.setAttribute("Complete", isLearner(user) ? "0" : "1");
                stored.setAttribute("StatusID", sent.hasAttribute("LearnerSigned") ? "signed" : "unsigned");
                if (old != null) {
                    attributes(stored, old, "FormID");
                }
                store(stored, old);
                add(out, "Assessment", "MobileAssessmentID", mobileID, "AssessmentID", assessmentID, "IsError", 0);
            }
        }
    }

    /** Stores each plan or review sent, in the form that the downloads give. */
    private void upload(Element user, Element parameters, String tag, String idName, String mobileName, Element out) {
        Element learner = learner(user, parameters.getAttribute("LearnerID"));
        for (Element sent : elements(parameters, tag)) {
            Element ack = add(out, tag, mobileName, sent.getAttribute(mobileName));
            if (learner == null) {
                add(ack, null, "IsError", 1, "ErrorCode", 1, "ErrorMessage", "Learner not found");
                continue;
            }
            Element old = find(tag, idName, sent.getAttribute(idName));
            Element stored = (Element) data.getOwnerDocument().importNode(sent, true);
            stored.setAttribute(idName, old != null ? old.getAttribute(idName) : next());
            stored.setAttribute("LearnerID", learner.getAttribute("ID"));
            stored.setAttribute("AssessorID", isLearner(user) ? learner.getAttribute("AssessorID") : user.getAttribute("ID"));
            List<Element> all = elements(stored, "*");
            all.add(stored);
            for (Element e : all) {
                NamedNodeMap attributes = e.getAttributes();
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (attributes.item(i).getNodeValue().equals("null")) {
                        attributes.item(i).setNodeValue("0");
                    }
                }
            }
            if (tag.equals("Review")) {
                for (String name : new String[] {"datReview", "datScheduledDate", "datStartDate"}) {
                    stored.setAttribute(name, date(stored.getAttribute(name), "d/MM/yyyy"));
                }
                for (String name : new String[] {"datAssessorSign", "datLearnerSign"}) {
                    stored.setAttribute(name, date(stored.getAttribute(name), "yyyy-MM-dd HH:mm:ss"));
                }
                for (Element unit : elements(stored, "ReviewUnit")) {
                    unit.setAttribute("ReviewID", stored.getAttribute(idName));
                    unit.setAttribute("AnticipationDate", date(unit.getAttribute("AnticipationDate"), "dd/MM/yyyy"));
                    unit.setAttribute("PreviousProgress", unit.getAttribute("Progress"));
                    if (!unit.getAttribute("ReviewUnitID").matches("[1-9]\\d*")) {
                        unit.setAttribute("ReviewUnitID", next());
                    }
                }
            } else {
                for (String name : new String[] {"datAssessmentPlan", "datNextAssessmentPlan", "datAssessorSign",
                        "datLearnerSign"}) {
                    stored.setAttribute(name, date(stored.getAttribute(name), "yyyy-MM-dd HH:mm:ss"));
                }
                for (Element task : elements(stored, "ActionPlanTask")) {
                    task.setAttribute("ActionPlanID", stored.getAttribute(idName));
                    if (!task.getAttribute("ActionPlanTaskID").matches("[1-9]\\d*")) {
                        task.setAttribute("ActionPlanTaskID", next());
                    }
                }
            }
            String visitID = "0";
            String mobileVisitID = "0";
            for (Element visit : elements(stored, "Visit")) {
                if (!visit.getAttribute("VisitID").matches("[1-9]\\d*")) {
                    visit.setAttribute("VisitID", next());
                }
                visitID = visit.getAttribute("VisitID");
                mobileVisitID = visit.getAttribute("MobileVisitID");
                String visitType = visit.getAttribute("VisitTypeID");
                visit.setAttribute("VisitType", visitType.equals("3") ? "Face-to-face" : visitType.equals("2") ? "Remote" : "Not specified");
                visit.setAttribute("ReviewID", tag.equals("Review") ? stored.getAttribute(idName) : "0");
                visit.setAttribute("DateFrom", date(visit.getAttribute("DateFrom"), "yyyy-MM-dd HH:mm:ss"));
                visit.setAttribute("DateTo", date(visit.getAttribute("DateTo"), "yyyy-MM-dd HH:mm:ss"));
            }
            stored.setAttribute("VisitID", visitID);
            store(stored, old);
            add(ack, null, idName, stored.getAttribute(idName), "IsError", 0, "VisitID", visitID,
                    "MobileVisitID", mobileVisitID);
        }
    }

    private void uploadEvidence(Map<String, String> form, Element root) {
        Element user = session(form, root);
        if (user == null) {
            return;
        }
        // LearnerID 0 is the uploader's own evidence, an assessor's as well as a learner's
        String learnerID = form.getOrDefault("LearnerID", "0");
        Element learner = learnerID.equals("0") ? user : learner(user, learnerID);
        if (learner == null) {
            add(root, "Error", "Message", "Learner not found");
            return;
        }
        // FileData is URL-safe Base64 in chunks; only a chunk's end can carry padding
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        String encoded = form.getOrDefault("FileData", "").replaceAll("\\s", "");
        for (String chunk : encoded.split("(?<==)(?=[^=])")) {
            file.writeBytes(Base64.getUrlDecoder().decode(chunk));
        }
        String name = form.getOrDefault("FileName", "");
        String evidenceID = next();
        add(data, "Evidence", "EvidenceID", evidenceID, "LearnerID", learner.getAttribute("ID"),
                "UserID", user.getAttribute("ID"), "Description", form.getOrDefault("Title", ""),
                "FileName", name, "Extension", name.substring(name.lastIndexOf('.') + 1));
        files.put(evidenceID, file.toByteArray());
        root.setAttribute("EvidenceID", evidenceID);
    }

    private byte[] evidenceFile(Map<String, String> form) {
        String userID = form.getOrDefault("UserID", "");
        Element evidence = find("Evidence", "EvidenceID", form.getOrDefault("EvidenceID", ""));
        if (!userID.equals(tokens.get(form.getOrDefault("AccessToken", ""))) || evidence == null
                || !evidence.getAttribute("UserID").equals(userID)
                && learner(find("User", "ID", userID), evidence.getAttribute("LearnerID")) == null) {
            return null;
        }
        return files.get(evidence.getAttribute("EvidenceID"));
    }

    /** A small picture of a person, in a colour of the user's own. */
    private byte[] mugshot(String userID) throws IOException {
        Element user = find("User", "ID", userID);
        if (user == null) {
            return null;
        }
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor(Integer.parseInt(userID) * 0.618f % 1, 0.5f, 0.75f));
        g.fillRect(0, 0, 64, 64);
        g.setColor(Color.WHITE);
        g.fillOval(22, 10, 20, 20);
        g.fillOval(10, 34, 44, 44);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private boolean isLearner(Element user) {
        return user.getAttribute("Type").equals("Learner");
    }

    /** The learners the user sees: an assessor's own learners, or a learner itself. */
    private List<Element> learners(Element user) {
        List<Element> learners = new ArrayList<>();
        for (Element e : children(data, "User")) {
            if (learner(user, e.getAttribute("ID")) != null) {
                learners.add(e);
            }
        }
        return learners;
    }

    private Element learner(Element user, String learnerID) {
        Element learner = find("User", "ID", learnerID);
        String userID = user.getAttribute("ID");
        return learner != null && isLearner(learner)
                && (learnerID.equals(userID) || learner.getAttribute("AssessorID").equals(userID)) ? learner : null;
    }

    private Element standard(Element learner) {
        return find("Standard", "StandardID", learner.getAttribute("StandardID"));
    }

    private Element rule(String ruleID) {
        for (Element rule : elements(data, "Rule")) {
            if (rule.getAttribute("RuleID").equals(ruleID) && ancestor(rule, "Standard") != null) {
                return rule;
            }
        }
        return null;
    }

    private List<Element> assessments(String learnerID, boolean complete) {
        List<Element> assessments = new ArrayList<>();
        for (Element e : children(data, "Assessment")) {
            if (e.getAttribute("LearnerID").equals(learnerID) && e.getAttribute("Complete").equals(complete ? "1" : "0")) {
                assessments.add(e);
            }
        }
        return assessments;
    }

    /** Rules met by the learner's completed assessments. */
    private Set<String> done(Element learner) {
        Set<String> done = new HashSet<>();
        for (Element assessment : assessments(learner.getAttribute("ID"), true)) {
            for (Element rule : elements(assessment, "Rule")) {
                done.add(rule.getAttribute("RuleID"));
            }
        }
        return done;
    }

    private static int percent(Element node, Set<String> done) {
        List<Element> rules = elements(node, "Rule");
        int met = 0;
        for (Element rule : rules) {
            met += done.contains(rule.getAttribute("RuleID")) ? 1 : 0;
        }
        return rules.isEmpty() ? 0 : met * 100 / rules.size();
    }

    private static String name(Element user) {
        return user == null ? "" : user.getAttribute("FirstName") + " " + user.getAttribute("LastName");
    }

    private String next() {
        return String.valueOf(nextID++);
    }

    private void store(Element record, Element old) {
        if (old != null) {
            data.replaceChild(record, old);
        } else {
            data.appendChild(record);
        }
    }

    /** The first record with the given tag whose attribute matches the value, ignoring case. */
    private Element find(String tag, String attribute, String value) {
        for (Element e : children(data, tag)) {
            if (!value.isEmpty() && e.getAttribute(attribute).equalsIgnoreCase(value)) {
                return e;
            }
        }
        return null;
    }

    /** Reads a date in any of the formats the app sends and writes it in the given one. */
    private static String date(String value, String format) {
        for (String pattern : DATE_FORMATS) {
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
            in.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = in.parse(value, position);
            if (date != null && position.getIndex() == value.length()) {
                return new SimpleDateFormat(format, Locale.ENGLISH).format(date);
            }
        }
        return value;
    }

    private static Element ancestor(Element e, String tag) {
        Node node = e.getParentNode();
        while (node instanceof Element && !node.getNodeName().equals(tag)) {
            node = node.getParentNode();
        }
        return node instanceof Element ? (Element) node : null;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** Adds an element (or, with a null tag, takes the parent) and sets name/value pairs on it. */
    private static Element add(Element parent, String tag, Object... pairs) {
        Element e = parent;
        if (tag != null) {
            e = parent.getOwnerDocument().createElement(tag);
            parent.appendChild(e);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            e.setAttribute((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return e;
    }

    /** Copies the named attributes that the source has and that are not "null". */
    private static Element attributes(Element target, Element source, String... names) {
        for (String name : names) {
            if (source.hasAttribute(name) && !source.getAttribute(name).equals("null")) {
                target.setAttribute(name, source.getAttribute(name));
            }
        }
        return target;
    }

    private static Element copy(Element parent, Element source) {
        Element e = (Element) parent.getOwnerDocument().importNode(source, true);
        parent.appendChild(e);
        return e;
    }
}
