/*
 * Tests the plugin's document callbacks against each practice system's schema. Every test opens a
 * PracticeFixture for Best Practice or MedicalDirector, inserts one patient and points the
 * myhealth connector at a local DocumentConnector serving a temp folder. It then starts the
 * service. Row helpers write the same logical record into whichever system's tables are in use,
 * dated relative to NOW, and pdf puts the matching file where the connector finds it. Tests send
 * callbacks carrying the patient's identity through the fixture and check ids, names, extensions,
 * contents, error codes and the date windows each job applies.
 */
package com.evvelin;

import static org.junit.jupiter.api.Assertions.*;

import com.evvelin.remoting.callback.*;
import com.evvelin.remoting.client.CallbackHandlerException;
import com.evvelin.remoting.request.DocumentDTO;
import com.evvelin.remoting.request.PrescriptionDetailsDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.connector.DocumentConnector;

/**
 * The document jobs (results, files, documents, sending, prescription details) on both practice
 * systems, through the booking-server stand-in, with the document connector stand-in serving a
 * temporary folder (&lt;type&gt;/&lt;patientId&gt;/&lt;documentId&gt;.pdf).
 */
class DocumentsTest {

    /**
     * The one patient's identity; who copies these four values into every request, so the service
     * has to find the patient by name, birth date and mobile.
     */
    static final String FIRST = "Jane", LAST = "Citizen", DOB = "1980-05-17", MOBILE = "0412345678";
    /**
     * Taken once, so every row and every window in a test is measured from the same instant:
     * NOW.minusMonths(13), for example, lies outside a one-year window and NOW.minusMonths(11)
     * inside it.
     */
    static final LocalDateTime NOW = LocalDateTime.now();

    /** A test run once on each practice system, given as its fixture name. */
    @Retention(RetentionPolicy.RUNTIME)
    @ParameterizedTest
    @ValueSource(strings = { "bestpractice", "medicaldirector" })
    @interface OnBothSystems {
    }

    /**
     * JUnit gives each test a fresh folder, so files placed by pdf never carry over between tests.
     */
    @TempDir
    Path docs;
    /**
     * Null until open runs; close checks it so a test that fails before open can still stop the
     * connector.
     */
    PracticeFixture practice;
    /**
     * True on Best Practice. Helpers and expectations branch on it because the two systems use
     * different tables, codes, name formats and window rules.
     */
    boolean bp;
    /**
     * The inserted patient's id as the database assigned it, read back in open; it appears in
     * rows, file paths and expected values.
     */
    int patient;

    @AfterEach
    void close() throws Exception {
        // Closes the fixture only when open got that far, then stops the connector that open
        // started.
        if (practice != null) practice.close();
        DocumentConnector.stop();
    }

    /** The practice on the system with one patient (and on Best Practice one doctor), linked to the connector. */
    void open(String system) throws Exception {
        // The fixture name decides which system's SQL every helper below runs.
        bp = system.equals("bestpractice");
        // Starting the connector on port 0 returns the port it took, which goes into the endpoint
        // setting. escript.url is the prefix of the eScript locations the prescription tests
        // expect.
        practice = new PracticeFixture(system).set("myhealth.connector.endpoint", "http://localhost:" + DocumentConnector.start(0, docs))
                .set("escript.url", "http://localhost/escripts/");
        // Connects before any rows go in; the service itself starts only at the end of open.
        practice.connect();
        // Best Practice also gets a doctor, because its result, report and letter rows below all
        // carry userid 1.
        if (bp) {
            practice.update("INSERT INTO USERS (recordstatus, titlecode, firstname, surname, groupcode, appointments, accounts, created)"
                    + " VALUES (1, 1, 'Ann', 'Lee', 4, 1, 0, CURRENT_TIMESTAMP)");
            practice.update("INSERT INTO PATIENTS (recordstatus, patientstatus, firstname, surname, dob, mobilephone, created)"
                    + " VALUES (1, 1, ?, ?, ?, ?, CURRENT_TIMESTAMP)", FIRST, LAST, DOB, MOBILE);
        } else {
            // MedicalDirector needs only the patient row.
            practice.update("INSERT INTO cm_patient (first_name, surname, dob, phone_mobile) VALUES (?, ?, ?, ?)", FIRST, LAST, DOB, MOBILE);
        }
        // Reads the generated id back by surname, which is unique at this point;
        // getPrescriptionDetails adds a second patient only later.
        patient = (Integer) practice.query(bp ? "SELECT internalid FROM PATIENTS WHERE surname = ?"
                : "SELECT patient_id FROM cm_patient WHERE surname = ?", LAST).get(0)[0];
        // Starts last, so the service begins with the patient already in the database.
        practice.startService();
    }

    /** A pathology result checked on the day, seen by the doctor or not. */
    void result(int id, String test, LocalDateTime checked, boolean seen) throws Exception {
        // Best Practice marks a seen result with actioned 1 under action 6, while MedicalDirector
        // uses FINISHED_CODE F for seen and P otherwise. The checked time fills every date column,
        // so a window measured on any of them gives the same answer.
        if (bp) practice.update("INSERT INTO Investigations (reportid, recordstatus, internalid, userid, testname, reportdate, checkdate,"
                + " action, actioned, actiondate, created) VALUES (?, 1, ?, 1, ?, ?, ?, 6, ?, ?, ?)",
                id, patient, test, checked, checked, seen ? 1 : 0, checked, checked);
        else practice.update("INSERT INTO MD_PATHOLOGY (PATHOLOGY_ID, PATIENT_ID, TEST_NAME, PATIENT_NAME, CHECKED_DATE, FINISHED_CODE,"
                + " STAMP_ACTION_CODE, STAMP_CREATED_DATETIME) VALUES (?, ?, ?, 'Citizen, Jane', ?, ?, 'A', ?)",
                id, patient, test, checked, seen ? "F" : "P", checked);
    }

    /** A letter written on the day: a certificate or a referral, by its subject. */
    void letter(int id, String subject, LocalDateTime created) throws Exception {
        // Best Practice keeps outgoing letters in CorrespondenceOut. MedicalDirector needs a
        // DMS_ITEM row and an MD_DOCUMENT pointing at it, both under the same id.
        if (bp) practice.update("INSERT INTO CorrespondenceOut (recordid, recordstatus, statuscode, internalid, userid, sendername,"
                + " contactname, subject, created) VALUES (?, 1, 1, ?, 1, 'Dr Ann Lee', 'Dr Heart', ?, ?)", id, patient, subject, created);
        else {
            // The GUID is stored in braces, {guid-101}, while getDocumentsV2 looks it up as
            // guid-101, so the lookup has to cope with the braces.
            practice.update("INSERT INTO DMS_ITEM (ITEM_ID, MD_GUID) VALUES (?, ?)", id, "{guid-" + id + "}");
            practice.update("INSERT INTO MD_DOCUMENT (DOCUMENT_ID, patient_id, DMS_ITEM_ID, DOCUMENT_FROM, SUBJECT, DOCUMENT_DATETIME,"
                    + " STAMP_ACTION_CODE, STAMP_CREATED_DATE) VALUES (?, ?, ?, 'Dr Ann Lee', ?, ?, 'A', ?)", id, patient, id, subject, created, created);
        }
    }

    /** An imaging or pathology request of the day. */
    void request(int id, boolean imaging, String tests, LocalDateTime date) throws Exception {
        // Request type codes differ: imaging is 2 on Best Practice and 3 on MedicalDirector, and
        // pathology is 1 on both.
        if (bp) practice.update("INSERT INTO requestedtests (requestid, recordstatus, internalid, requesttype, requestdate, freetextitem,"
                + " created) VALUES (?, 1, ?, ?, ?, ?, ?)", id, patient, imaging ? 2 : 1, date, tests, date);
        else practice.update("INSERT INTO MD_REQUEST (REQUEST_ID, PATIENT_ID, REQUEST_TYPE, REQUEST_DATE, TESTS, STAMP_ACTION_CODE,"
                + " STAMP_CREATED_DATETIME) VALUES (?, ?, ?, ?, ?, 'A', ?)", id, patient, imaging ? 3 : 1, date, tests, date);
    }

    /** A prescription of the day: Amoxil capsule 500mg, 20, one repeat, barcode BC&lt;id&gt;; an eScript SCID&lt;id&gt; when escript. */
    void script(int id, LocalDateTime date, boolean escript) throws Exception {
        // Best Practice spreads a script over prescriptions, scriptitems, MEDISECURE for the
        // barcode and MIMSMap for the PBS code 1234X through product 7, pack 8. An eScript adds a
        // log entry whose XML holds the full URL. MedicalDirector keeps all of it in one
        // MD_PRESCRIPTION row, with SCRIPT_TYPE 2 for an eScript, 1 otherwise, and the SCID in
        // ePRESCRIBING_SCID.
        if (bp) {
            practice.update("INSERT INTO prescriptions (scriptid, recordstatus, internalid, scriptdate, allowsubstitution, restrictioncode,"
                    + " escript, created) VALUES (?, 1, ?, ?, 1, 'N', ?, ?)", id, patient, date, escript ? 1 : 0, date);
            practice.update("INSERT INTO scriptitems (scriptid, productid, packid, productname, companyform, strength, dose, quantity,"
                    + " repeats, frequency) VALUES (?, 7, 8, 'Amoxil', 'capsule', '500mg', '1 tds', 20, 1, 3)", id);
            practice.update("INSERT INTO MEDISECURE (scriptid, barcode) VALUES (?, ?)", id, "BC" + id);
            practice.update("INSERT INTO MIMSMap (productid, packid, pbscode) VALUES (7, 8, '1234X')");
            if (escript) practice.update("INSERT INTO EPrescriptionLog (scriptid, content) VALUES (?, ?)", id,
                    "<eScript><URL><Uri>http://localhost/escripts/SCID" + id + "</Uri></URL></eScript>");
        } else practice.update("INSERT INTO MD_PRESCRIPTION (PRESCRIPTION_ID, PATIENT_ID, SCRIPT_DATE, SCRIPT_TYPE, SCRIPT_CODE, SCRIPT_NO,"
                + " ITEM, STRENGTH, DOSE, QUANTITY, REPEATS, GENERIC_SUBSTITUTION, ePRESCRIBING_SCID, STAMP_ACTION_CODE,"
                + " STAMP_CREATED_DATETIME) VALUES (?, ?, ?, ?, 'N', ?, 'Amoxil', '500mg', '1 tds', '20', 1, 1, ?, 'A', ?)",
                id, patient, date, escript ? 2 : 1, "BC" + id, escript ? "SCID" + id : null, date);
    }

    /** A pathology report whose header and body the practice system keeps as RTF (Best Practice: zipped, with an HTML body). */
    void report(int id, String head, String body) throws Exception {
        // Best Practice stores a zipped RTF header and a zipped HTML body with stored 0, while
        // MedicalDirector keeps both as RTF text in MD_PATHOLOGY. Both name the test FBC, which
        // getFile returns as the document name.
        if (bp) practice.update("INSERT INTO Investigations (reportid, recordstatus, internalid, userid, testname, reportheader, reportbody,"
                + " stored, created) VALUES (?, 1, ?, 1, 'FBC', ?, ?, 0, CURRENT_TIMESTAMP)", id, patient,
                zip("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0 " + head + "}"), zip("<html><b>" + body + "</b></html>"));
        else practice.update("INSERT INTO MD_PATHOLOGY (PATHOLOGY_ID, PATIENT_ID, TEST_NAME, PATIENT_NAME, REPORT_HEAD, REPORT_TEXT,"
                + " STAMP_ACTION_CODE) VALUES (?, ?, 'FBC', 'Citizen, Jane', ?, ?, 'A')", id, patient, head, "\\b " + body + "\\b0 ");
    }

    /** A zip archive holding the texts as entries, stored with their sizes in the entry headers. */
    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            // Entry i is named part<i> and written STORED. ZipOutputStream requires size and CRC
            // to be set before putNextEntry for an uncompressed entry, which puts the sizes in
            // each local header.
            for (int i = 0; i < entries.length; i++) {
                byte[] data = entries[i].getBytes();
                ZipEntry e = new ZipEntry("part" + i);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCrc(crc.getValue());
                zos.putNextEntry(e);
                zos.write(data);
            }
        }
        return out.toByteArray();
    }

    /** Puts a PDF of the document in the connector's folder; returns its bytes. */
    byte[] pdf(String type, int id) throws Exception {
        // Path is docs/type/patientId/id.pdf, built from the current patient.
        Path file = docs.resolve(type).resolve(String.valueOf(patient)).resolve(id + ".pdf");
        // Only starts like a PDF; the tests compare these bytes and never parse them.
        byte[] content = ("%PDF-1.4 " + type + " " + id).getBytes();
        Files.createDirectories(file.getParent());
        Files.write(file, content);
        return content;
    }

    /** The request with the patient's first and last name, date of birth and mobile. */
    static <T> T who(T request) throws Exception {
        // Setters are found by reflection as set<Field>(String), so any request class with these
        // four setters works. A class lacking one throws NoSuchMethodException and fails the test.
        String[][] fields = { { "FirstName", FIRST }, { "LastName", LAST }, { "DateOfBirth", DOB }, { "Mobile", MOBILE } };
        for (String[] f : fields) request.getClass().getMethod("set" + f[0], String.class).invoke(request, f[1]);
        return request;
    }

    static <T extends GetDocumentsCallbackRequest> T docs(T request, String type, int id) throws Exception {
        // Id 0 asks for the list, with no content; a positive id asks for one document and its
        // content. showEscript is on in every request built here.
        who(request).setDocumentType(type);
        request.setDocumentId(id);
        request.setShowEscript(true);
        return request;
    }

    List<DocumentDTO> list(GetDocumentsCallbackRequest request) throws Exception {
        // Fails the test unless the answer's error code is 0.
        GetDocumentsCallbackResponse answer = (GetDocumentsCallbackResponse) practice.callback(request);
        assertEquals(0, answer.getErrorCode());
        return answer.getDocumentList();
    }

    static List<Integer> ids(List<DocumentDTO> documents) {
        // Keeps the answer's order, so assertions on ids also check ordering, as with 104 before
        // 102.
        return documents.stream().map(DocumentDTO::getDocumentId).collect(Collectors.toList());
    }

    GetFileCallbackResponse file(int patientId, String documentId) throws Exception {
        // Patient id 0 still finds a report (getFile tests); a non-zero id that is not the
        // patient's finds nothing.
        GetFileCallbackRequest request = who(new GetFileCallbackRequest());
        request.setPatientId(patientId);
        request.setDocumentId(documentId);
        return (GetFileCallbackResponse) practice.callback(request);
    }

    List<Integer> results() throws Exception {
        // A null list counts as empty and ids are sorted, so dateWindows compares them regardless
        // of answer order.
        GetResultsCallbackResponse answer = (GetResultsCallbackResponse) practice.callback(who(new GetResultsCallbackRequest()));
        return answer.getResultsList() == null ? List.of()
                : answer.getResultsList().stream().map(RecallDTO::getPmsRecallId).sorted().collect(Collectors.toList());
    }

    // ---- the jobs

    @OnBothSystems
    void getResults(String system) throws Exception {
        open(system);
        // Two months is inside the one-year window and thirteen months is outside it, so only
        // result 1 comes back.
        result(1, "FBC", NOW.minusMonths(2), true);
        result(2, "Lipids", NOW.minusMonths(13), true);
        GetResultsCallbackResponse answer = (GetResultsCallbackResponse) practice.callback(who(new GetResultsCallbackRequest()));
        assertEquals(0, answer.getErrorCode());
        assertEquals(1, answer.getResultsList().size());
        RecallDTO result = answer.getResultsList().get(0);
        // A seen result reports the action SEEN_BY_DOCTOR, along with the patient's id and names.
        assertEquals(List.of(1, patient, "FBC", "SEEN_BY_DOCTOR", FIRST, LAST),
                List.of(result.getPmsRecallId(), result.getPatientId(), result.getTestName(), result.getAction(), result.getFirstName(), result.getLastName()));
    }

    @Test
    void getFileBestPractice() throws Exception {
        open("bestpractice");
        report(11, "Lab header", "Potassium 4.1");
        // An incoming letter with stored 2 takes its content from Documents through documentpages
        // page 5, and its extension from doctype.
        practice.update("INSERT INTO CorrespondenceIn (documentid, recordstatus, internalid, userid, subject, stored, created)"
                + " VALUES (21, 1, ?, 1, 'Discharge letter', 2, CURRENT_TIMESTAMP)", patient);
        practice.update("INSERT INTO documentpages (documentpageid, documentid) VALUES (5, 21)");
        practice.update("INSERT INTO Documents (documentpageid, doctype, content) VALUES (5, 'docx', ?)", "letter".getBytes());
        letter(31, "Referral to cardiologist", NOW);

        // Investigation 11 is rendered to a PDF from its zipped header and body, and patient 0
        // still finds it.
        GetFileCallbackResponse investigation = file(0, "11");
        assertEquals("FBC", investigation.getDocumentName());
        assertEquals("pdf", investigation.getDocumentExtension());
        assertTrue(new String(investigation.getDocumentContent()).startsWith("%PDF"));
        GetFileCallbackResponse in = file(patient, "21");
        assertEquals(List.of("Discharge letter", "docx", "letter"), List.of(in.getDocumentName(), in.getDocumentExtension(), new String(in.getDocumentContent())));
        // An outgoing letter answers with its subject as the name but with no content.
        GetFileCallbackResponse out = file(patient, "31");
        assertEquals("Referral to cardiologist", out.getDocumentName());
        assertNull(out.getDocumentContent());
        // An unknown id answers with a null name instead of an error.
        assertNull(file(patient, "99").getDocumentName());
    }

    @Test
    void getFileMedicalDirector() throws Exception {
        open("medicaldirector");
        report(41, "Lab header", "Haemoglobin 140");
        // Found both with patient 0 and with the right patient id.
        GetFileCallbackResponse byDetails = file(0, "41");
        assertEquals(List.of("FBC", "pdf"), List.of(byDetails.getDocumentName(), byDetails.getDocumentExtension()));
        assertTrue(new String(byDetails.getDocumentContent()).startsWith("%PDF"));
        assertEquals("FBC", file(patient, "41").getDocumentName());
        // One past the patient's id matches no patient and yields no name.
        assertNull(file(patient + 1, "41").getDocumentName());
    }

    @OnBothSystems
    void getDocuments(String system) throws Exception {
        open(system);
        letter(101, "Medical certificate", NOW.minusMonths(2));
        script(301, NOW.minusMonths(1), true);
        byte[] certificate = pdf("Certificate", 101);
        byte[] prescription = pdf("Prescription", 301);

        // The list (id 0) holds ids and names but no content.
        List<DocumentDTO> certificates = list(docs(new GetDocumentsCallbackRequest(), "Certificate", 0));
        assertEquals(List.of(101), ids(certificates));
        assertEquals("Medical certificate", certificates.get(0).getDocumentName());
        assertNull(certificates.get(0).getDocumentContentBytes());
        // Asking for 101 returns the connector's file, the pdf extension and the patient's id as
        // natkey.
        DocumentDTO one = list(docs(new GetDocumentsCallbackRequest(), "Certificate", 101)).get(0);
        assertEquals(List.of("Medical certificate", "pdf", patient), List.of(one.getDocumentName(), one.getDocumentExt(), one.getPatientNatkey()));
        assertArrayEquals(certificate, one.getDocumentContentBytes());
        // An unknown id gives an empty list with error code 0.
        assertEquals(List.of(), list(docs(new GetDocumentsCallbackRequest(), "Certificate", 999)));

        DocumentDTO listed = list(docs(new GetDocumentsCallbackRequest(), "Prescription", 0)).get(0);
        // The list name joins product, form (Best Practice only), strength and quantity.
        assertEquals(bp ? "Amoxil capsule 500mg 20" : "Amoxil 500mg 20", listed.getDocumentName());
        assertEquals("escript", listed.getDocumentExt());
        // A single eScript carries both its location and the connector's PDF.
        DocumentDTO script = list(docs(new GetDocumentsCallbackRequest(), "Prescription", 301)).get(0);
        assertEquals("http://localhost/escripts/SCID301", script.getDocumentLocation());
        assertArrayEquals(prescription, script.getDocumentContentBytes());
        // PrescriptionSigned gives the same location with extension escript but no content.
        DocumentDTO signed = list(docs(new GetDocumentsCallbackRequest(), "PrescriptionSigned", 301)).get(0);
        assertEquals(List.of("escript", "http://localhost/escripts/SCID301"), List.of(signed.getDocumentExt(), signed.getDocumentLocation()));
        assertNull(signed.getDocumentContentBytes());
    }

    @OnBothSystems
    void getDocumentsV2(String system) throws Exception {
        open(system);
        letter(101, "Medical certificate", NOW.minusMonths(2));
        letter(102, "Referral to cardiologist", NOW.minusMonths(2));
        letter(104, "Referral to dermatologist", NOW.minusDays(7));
        script(301, NOW.minusMonths(2), false);
        script(302, NOW.minusDays(7), false);
        // Every CONFIGURATION key gets the same cut-off, one month back.
        HashMap<GetDocumentsCallbackRequestV2.CONFIGURATION, Timestamp> after = new HashMap<>();
        for (GetDocumentsCallbackRequestV2.CONFIGURATION key : GetDocumentsCallbackRequestV2.CONFIGURATION.values())
            after.put(key, Timestamp.valueOf(NOW.minusMonths(1)));

        // With that cut-off only the seven-day-old referral 104 and script 302 pass. Certificate
        // still returns 101, two months old, so that type ignores the cut-off, and
        // PrescriptionSigned returns a script that is not an eScript.
        Map<String, List<Integer>> filtered = Map.of("Referral", List.of(104), "Prescription", List.of(302),
                "PrescriptionSigned", List.of(302), "Certificate", List.of(101));
        for (Map.Entry<String, List<Integer>> e : filtered.entrySet()) {
            GetDocumentsCallbackRequestV2 request = docs(new GetDocumentsCallbackRequestV2(), e.getKey(), 0);
            request.setConfiguration(after);
            assertEquals(e.getValue(), ids(list(request)), e.getKey());
        }
        // Without a configuration both referrals come back, newest first.
        assertEquals(List.of(104, 102), ids(list(docs(new GetDocumentsCallbackRequestV2(), "Referral", 0))));

        // MedicalDirector only: with id 0, documentIdStr guid-101 selects the certificate and
        // brings its content.
        if (!bp) {
            byte[] certificate = pdf("Certificate", 101);
            GetDocumentsCallbackRequestV2 byGuid = docs(new GetDocumentsCallbackRequestV2(), "Certificate", 0);
            byGuid.setDocumentIdStr("guid-101");
            List<DocumentDTO> found = list(byGuid);
            assertEquals(List.of(101), ids(found));
            assertArrayEquals(certificate, found.get(0).getDocumentContentBytes());
        }
    }

    @OnBothSystems
    void sendDocuments(String system) throws Exception {
        open(system);
        pdf("Prescription", 301);
        // SendPrescription for 301, whose PDF exists, answers 0, though no script row was
        // inserted. For 302, with no file, it answers -1, and a type not meant for sending, such
        // as Prescription, also gets -1.
        Map<Object[], Integer> sends = Map.of(new Object[] { "SendPrescription", 301 }, 0, new Object[] { "SendPrescription", 302 }, -1,
                new Object[] { "Prescription", 301 }, -1);
        for (Map.Entry<Object[], Integer> e : sends.entrySet()) {
            SendDocumentsCallbackRequest request = who(new SendDocumentsCallbackRequest());
            request.setDocumentType((String) e.getKey()[0]);
            request.setDocumentId((Integer) e.getKey()[1]);
            request.setPatientEmail("jane@example.com");
            GetDocumentsCallbackResponse answer = (GetDocumentsCallbackResponse) practice.callback(request);
            assertEquals(e.getValue(), answer.getErrorCode(), e.getKey()[0] + " " + e.getKey()[1]);
        }
    }

    @OnBothSystems
    void getPrescriptionDetails(String system) throws Exception {
        open(system);
        script(301, NOW.minusDays(3), false);
        GetPrescriptionsCallbackRequest request = new GetPrescriptionsCallbackRequest();
        // Asks for 301 and 999; only 301 exists, so one line comes back.
        request.setDocumentIds(List.of(301L, 999L));
        // The first call identifies the patient by birth date and mobile alone.
        request.setDob(DOB);
        request.setMobile(MOBILE);
        GetPrescriptionsCallbackResponse answer = (GetPrescriptionsCallbackResponse) practice.callback(request);
        assertEquals(0, answer.getErrorCode());
        assertEquals(1, answer.getResultsList().size());
        PrescriptionDetailsDTO line = answer.getResultsList().get(0);
        // Product name is lower-cased before comparing, so either system's capitalisation passes;
        // the script id and document id are both 301.
        assertEquals(List.of(301, 301, patient, "amoxil", "500mg", "1 tds", 20, 1, "BC301", true),
                List.of(line.getDocumentId(), line.getScriptId(), line.getInternalUserId(), line.getProductName().toLowerCase(), line.getStrength(),
                        line.getDose(), line.getQuantity(), line.getRepeat(), line.getBarcode(), line.isAllowSubstitution()));
        // The PBS code comes from MIMSMap on Best Practice, while MedicalDirector answers an empty
        // string.
        assertEquals(bp ? "1234X" : "", line.getPbsCode());

        // a twin with the same birth date and mobile: the names tell them apart
        practice.update(bp ? "INSERT INTO PATIENTS (recordstatus, patientstatus, firstname, surname, dob, mobilephone, created) VALUES (1, 1, 'Jack', ?, ?, ?, CURRENT_TIMESTAMP)"
                : "INSERT INTO cm_patient (first_name, surname, dob, phone_mobile) VALUES ('Jack', ?, ?, ?)", LAST, DOB, MOBILE);
        // Adding names to the same birth date and mobile still finds exactly script 301.
        request.setFirstName(FIRST);
        request.setLastName(LAST);
        answer = (GetPrescriptionsCallbackResponse) practice.callback(request);
        assertEquals(List.of(301), answer.getResultsList().stream().map(PrescriptionDetailsDTO::getDocumentId).collect(Collectors.toList()));
    }

    @Test
    void emptyFieldAnswers() throws Exception {
        open("bestpractice");
        GetResultsCallbackRequest results = who(new GetResultsCallbackRequest());
        results.setMobile("");
        // An empty mobile in a results request answers code 1.
        assertEquals(1, ((GetResultsCallbackResponse) practice.callback(results)).getErrorCode());
        for (GetDocumentsCallbackRequest request : List.of(new GetDocumentsCallbackRequest(), new GetDocumentsCallbackRequestV2())) {
            // An empty first name answers code 1 for both document request versions.
            docs(request, "Certificate", 0).setFirstName("");
            assertEquals(1, ((GetDocumentsCallbackResponse) practice.callback(request)).getErrorCode());
        }
        SendDocumentsCallbackRequest send = who(new SendDocumentsCallbackRequest());
        send.setLastName("");
        send.setDocumentType("SendPrescription");
        // A send with an empty last name answers -1.
        assertEquals(-1, ((GetDocumentsCallbackResponse) practice.callback(send)).getErrorCode());
        GetPrescriptionsCallbackRequest prescriptions = new GetPrescriptionsCallbackRequest();
        prescriptions.setDocumentIds(List.of());
        // An empty id list answers -1 even though no identity is set at all.
        assertEquals(-1, ((GetPrescriptionsCallbackResponse) practice.callback(prescriptions)).getErrorCode());
        GetFileCallbackRequest file = who(new GetFileCallbackRequest());
        file.setDateOfBirth("");
        file.setDocumentId("1");
        // getFile behaves differently: an empty birth date throws CallbackHandlerException with
        // code 1 instead of answering.
        assertEquals(1, assertThrows(CallbackHandlerException.class, () -> practice.callback(file)).getErrorCode());
    }

    // ---- the rules they rest on

    /** Each type reads its own table, for the list and for one document, whose content is the connector's file of that type. */
    @OnBothSystems
    void documentTypeDispatch(String system) throws Exception {
        open(system);
        letter(101, "Medical certificate", NOW.minusMonths(2));
        letter(102, "Referral to cardiologist", NOW.minusMonths(2));
        request(201, true, "Chest X-ray", NOW.minusMonths(2));
        request(202, false, "FBC", NOW.minusMonths(2));
        script(301, NOW.minusMonths(2), false);
        // One row per type, with Prescription and PrescriptionSigned sharing script 301.
        Map<String, Integer> types = Map.of("Certificate", 101, "Referral", 102, "Imaging", 201, "Pathology", 202,
                "Prescription", 301, "PrescriptionSigned", 301);
        for (Map.Entry<String, Integer> e : types.entrySet()) {
            byte[] content = pdf(e.getKey(), e.getValue());
            // The type goes lower-cased for the list and as given for one document, so type names
            // match in any case.
            assertEquals(List.of(e.getValue()), ids(list(docs(new GetDocumentsCallbackRequest(), e.getKey().toLowerCase(), 0))), e.getKey());
            assertArrayEquals(content, list(docs(new GetDocumentsCallbackRequest(), e.getKey(), e.getValue())).get(0).getDocumentContentBytes());
        }
        // Imaging rows are named by their requested tests.
        assertEquals("Chest X-ray", list(docs(new GetDocumentsCallbackRequest(), "Imaging", 0)).get(0).getDocumentName());
        // An unknown type such as Letter throws instead of answering.
        assertThrows(CallbackHandlerException.class, () -> practice.callback(docs(new GetDocumentsCallbackRequest(), "Letter", 0)));
    }

    /** Results: a year back (Best Practice: unseen ones only from six months old); letters and requests a year, prescriptions three. */
    @OnBothSystems
    void dateWindows(String system) throws Exception {
        open(system);
        result(3, "TSH", NOW.minusMonths(2), false);
        result(4, "Iron", NOW.minusMonths(8), false);
        result(5, "B12", NOW.minusMonths(13), false);
        // Unseen results sit at 2, 8 and 13 months back. On Best Practice 2 months is too recent
        // and 13 past the year, leaving 4; MedicalDirector has no lower bound and gives 3 and 4.
        assertEquals(bp ? List.of(4) : List.of(3, 4), results());

        letter(101, "Medical certificate", NOW.minusMonths(11));
        letter(103, "Sick certificate", NOW.minusMonths(13));
        request(201, true, "Chest X-ray", NOW.minusMonths(11));
        request(203, true, "Knee X-ray", NOW.minusMonths(13));
        // Scripts at two and four years fall either side of the three-year window, and letters and
        // requests at 11 and 13 months either side of one year.
        script(301, NOW.minusYears(2), false);
        script(303, NOW.minusYears(4), false);
        Map<String, List<Integer>> windows = Map.of("Certificate", List.of(101), "Imaging", List.of(201), "Prescription", List.of(301));
        for (Map.Entry<String, List<Integer>> e : windows.entrySet())
            assertEquals(e.getValue(), ids(list(docs(new GetDocumentsCallbackRequest(), e.getKey(), 0))), e.getKey());
    }

    /** The report's RTF header and body (Best Practice: an HTML body made RTF) are rendered into one PDF. */
    @OnBothSystems
    void rtfToPdf(String system) throws Exception {
        open(system);
        report(11, "Lab header", "Potassium 4.1");
        // Reads page 1's text back with PdfTextExtractor to show both header and body reached the
        // PDF.
        String text = new PdfTextExtractor(new PdfReader(file(patient, "11").getDocumentContent())).getTextFromPage(1);
        assertTrue(text.contains("Lab header") && text.contains("Potassium 4.1"), text);
    }

    /** A Best Practice investigation kept in a documents database is zipped there: the last entry is the content. */
    @Test
    void zipContent() throws Exception {
        open("bestpractice");
        // Report 12 has stored 3, and its content sits in a second Investigations row, 13, linked
        // through investigationpages page 7.
        practice.update("INSERT INTO Investigations (reportid, recordstatus, internalid, userid, testname, stored, created)"
                + " VALUES (12, 1, ?, 1, 'Echo', 3, CURRENT_TIMESTAMP)", patient);
        practice.update("INSERT INTO investigationpages (investigationpageid, reportid) VALUES (7, 12)");
        // Row 13 holds a zip of two entries, and the answer must be the last, "the image", with
        // extension jpg.
        practice.update("INSERT INTO Investigations (reportid, recordstatus, internalid, userid, investigationpageid, doctype, content, created)"
                + " VALUES (13, 0, 0, 0, 7, 'jpg', ?, CURRENT_TIMESTAMP)", (Object) zip("first page", "the image"));
        GetFileCallbackResponse stored = file(patient, "12");
        assertEquals(List.of("Echo", "jpg", "the image"), List.of(stored.getDocumentName(), stored.getDocumentExtension(), new String(stored.getDocumentContent())));

        // an entry written as a stream: its header gives no size
        ByteArrayOutputStream streamed = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(streamed)) {
            // A deflated entry written as a stream puts its sizes after the data, so reading it
            // cannot rely on the header's size.
            zos.putNextEntry(new ZipEntry("scan"));
            zos.write("the streamed image".getBytes());
        }
        // Replaces row 13's content, then asks for report 12 again.
        practice.update("UPDATE Investigations SET content = ? WHERE reportid = 13", (Object) streamed.toByteArray());
        assertEquals("the streamed image", new String(file(patient, "12").getDocumentContent()));
    }
}
