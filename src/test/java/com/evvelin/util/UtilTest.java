/*
 * Tests the static Util helpers that convert times, phone numbers, database strings, SQL fragments
 * and registration PDFs between forms. Each test compares fixed inputs with expected text or
 * bytes. The PDF test writes into a JUnit temporary folder, and no test shares state with another.
 */
package com.evvelin.util;

import com.evvelin.remoting.request.PatientExtDTO;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void slotTimesRoundTripThroughText() {
        // 34200 is 9×3600 + 30×60, so the expected text is zero-padded hours and minutes with no
        // seconds.
        assertEquals("09:30", Util.timeInSecsToString(34200));
        assertEquals("00:00", Util.timeInSecsToString(0));
        assertEquals("23:45", Util.timeInSecsToString(85500));
        // Steps of 900 seconds cover the 96 slots from 00:00 to 23:45, and the loop stops before
        // 86400, so no slot reads 24:00.
        for (int secs = 0; secs < 86400; secs += 15 * 60) {
            String text = Util.timeInSecsToString(secs);
            assertEquals(secs, Util.stringToTimeInSecs(text));
            // booking times come back from the server in the form the plugin uploaded
            assertEquals(secs, LocalTime.parse(text, Util.ISO_TIME_FORMAT).toSecondOfDay());
        }
        // database TIME/DATETIME text, with and without fractions
        assertEquals(34215, Util.stringToTimeInSecs("09:30:15"));
        // Both inputs expect 9×3600 + 30×60 + 15 = 34215, so the seconds are kept and any fraction
        // after the dot is dropped.
        assertEquals(34215, Util.stringToTimeInSecs("09:30:15.0000000"));
        // reminders.schedule and the follow-up time cut to HH:mm
        assertEquals(LocalTime.of(7, 5), LocalTime.parse("07:05", Util.ISO_TIME_FORMAT));
        String followUp = LocalDateTime.of(2024, 5, 1, 14, 20, 59).format(Util.ISO_TIME_FORMAT);
        // The first five characters of 14:20:59 give 14:20, which is 14×3600 + 20×60 = 51600, so
        // the cut loses the 59 seconds.
        assertEquals(51600, Util.stringToTimeInSecs(followUp.substring(0, 5)));
    }

    @Test
    void searchWindowBoundsStayValidDatetimes() {
        assertEquals("10:00:00", Util.integerToStringTimeFormat(36000));
        assertEquals("01:02:05", Util.integerToStringTimeFormat(3725));
        // now - 2h just after midnight, now + 2h just before midnight
        assertEquals("00:00:00", Util.integerToStringTimeFormat(1800 - 7200));
        assertEquals("23:59:59", Util.integerToStringTimeFormat(85000 + 7200));
        // The values lie below, at and beyond both ends of the day, and each must still parse as a
        // timestamp on the same fixed date.
        for (int secs : new int[] {-86400, -1, 0, 43210, 86399, 86400, 200000}) {
            String ts = "2024-05-01 " + Util.integerToStringTimeFormat(secs);
            assertEquals(LocalDate.of(2024, 5, 1), LocalDateTime.parse(ts, Util.ISO_TIMESTAMP_FORMAT).toLocalDate());
        }
    }

    @Test
    void mobilesBecomeTenDigitLocalNumbers() {
        // Every form is expected to end as ten digits starting with 0. Separators and brackets are
        // removed, a leading 61 becomes 0, and a bare nine-digit number gains a leading 0.
        assertEquals("0412345678", Util.formatMobile("+61 412 345 678"));
        assertEquals("0412345678", Util.formatMobile("61412345678"));
        assertEquals("0412345678", Util.formatMobile("0412-345-678"));
        assertEquals("0412345678", Util.formatMobile("(0412) 345 678"));
        assertEquals("0412345678", Util.formatMobile("412345678"));
        assertEquals("0298765432", Util.formatMobile("+61 (2) 9876 5432"));
        assertNull(Util.formatMobile(null));
    }

    @Test
    void databaseStringsAreTrimmedAndNullsFollowTheFlag() {
        assertEquals("Smith", Util.getStringVal("  Smith   ", false));
        assertEquals("", Util.getStringVal(null, false));
        assertNull(Util.getStringVal(null, true));
    }

    @Test
    void updateSetListIsCommaSeparated() {
        StringBuilder sql = new StringBuilder("UPDATE dbo.appt SET ");
        BooleanWrapper added = new BooleanWrapper(false);
        // The first call writes its field without a comma and sets the shared wrapper to true.
        // Later calls see the flag and put " , " first, which is why one wrapper serves all three
        // calls.
        Util.addParamField(sql, "type", added);
        assertTrue(added.isBoolVal());
        Util.addParamField(sql, "descrip", added);
        Util.addParamField(sql, "notes", added);
        sql.append("WHERE apptid = ? ");
        assertEquals("UPDATE dbo.appt SET type = ? , descrip = ? , notes = ? WHERE apptid = ? ", sql.toString());
    }

    @Test
    void registrationFormRendersToSavedPdf(@TempDir Path dir) throws Exception {
        PatientExtDTO patient = new PatientExtDTO();
        patient.setFirstName("Mary-Ann");
        patient.setLastName("O'Brien & <Sons>");
        patient.setDateOfBirth(LocalDate.of(1980, 2, 29));
        patient.setMobile("0412345678");
        patient.setPrivateInsurer("\"Best\" Health");
        patient.setMedicalNotificationsConsent(true);

        Logger logger = Logger.getLogger(UtilTest.class);
        String folder = dir.resolve("registrations").toString();
        String pdfPath = Util.getRegistrationPdfPath(patient, folder, logger);
        assertTrue(Path.of(pdfPath).startsWith(Path.of(folder)));
        assertTrue(pdfPath.endsWith(".pdf"));

        String html = Util.patientToHTML(patient);
        // The apostrophe is expected as the numeric entity &#39;, and &, < and > as named
        // entities.
        assertTrue(html.contains("O&#39;Brien &amp; &lt;Sons&gt;"));
        // The returned bytes must begin with the %PDF header and match the saved file byte for
        // byte.
        byte[] pdf = Util.html2Pdf(html, pdfPath);
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        assertArrayEquals(pdf, Files.readAllBytes(Path.of(pdfPath)));

        // without a save folder nothing is written, but the bytes still come back
        assertNull(Util.getRegistrationPdfPath(patient, null, logger));
        assertEquals("%PDF", new String(Util.html2Pdf(html, null), 0, 4, StandardCharsets.US_ASCII));
    }
}
