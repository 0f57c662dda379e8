package com.evvelin.util;

import com.evvelin.pms.PMSRecall;
import com.evvelin.remoting.request.PatientExtDTO;
import com.evvelin.remoting.request.RecallDTO;
import com.openhtmltopdf.pdfboxout.PdfRendererBuilder;

import org.apache.log4j.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Shared formats and conversions. Times of day are handled as seconds since midnight, the way the
 * PMS databases store them, and as "HH:mm" text towards the booking server.
 */
public class Util {

    public static final DateTimeFormatter ISO_DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter ISO_TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The form timeInSecsToString prints, and the form of booking times and reminders.schedule. */
    public static final DateTimeFormatter ISO_TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm");

    private static final DateTimeFormatter FILE_STAMP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    private static final int SECS_PER_DAY = 24 * 60 * 60;

    /**
     * Trims a database string. A null value stays null when nullable, otherwise it becomes "".
     */
    public static String getStringVal(String value, boolean nullable) {
        if (value == null) {
            return nullable ? null : "";
        }
        return value.trim();
    }

    public static String getPensionStringVal(String value) {
        return value == null ? null : value.trim();
    }

    /**
     * Brings a phone number to the PMS's 10-digit form: keeps only digits, turns the 61 country
     * code into a leading 0 and adds the 0 a 9-digit number lacks. "+61 412 345 678" and
     * "61412345678" both give "0412345678". Null stays null.
     */
    public static String formatMobile(String mobile) {
        if (mobile == null) {
            return null;
        }
        String digits = mobile.replaceAll("[^0-9]", "");
        if (digits.length() == 11 && digits.startsWith("61")) {
            digits = digits.substring(2);
        }
        if (digits.length() == 9) {
            digits = "0" + digits;
        }
        return digits;
    }

    /** Seconds since midnight as "HH:mm": 34200 gives "09:30". */
    public static String timeInSecsToString(int secsOfDay) {
        return String.format("%02d:%02d", secsOfDay / 3600, (secsOfDay % 3600) / 60);
    }

    /**
     * "HH:mm", "HH:mm:ss" or "HH:mm:ss.fff" to seconds since midnight; a fraction of a second is
     * dropped.
     */
    public static int stringToTimeInSecs(String time) {
        String[] parts = time.trim().split(":");
        int secs = Integer.parseInt(parts[0]) * 3600 + Integer.parseInt(parts[1]) * 60;
        if (parts.length > 2) {
            String wholeSecs = parts[2];
            int dot = wholeSecs.indexOf('.');
            if (dot >= 0) {
                wholeSecs = wholeSecs.substring(0, dot);
            }
            secs += Integer.parseInt(wholeSecs);
        }
        return secs;
    }

    /**
     * Seconds since midnight as "HH:mm:ss" for an SQL datetime. Values outside the day are held
     * to its bounds (00:00:00 and 23:59:59), so a search window reaching past midnight stays on
     * the given date.
     */
    public static String integerToStringTimeFormat(int secs) {
        int val = Math.max(0, Math.min(secs, SECS_PER_DAY - 1));
        return String.format("%02d:%02d:%02d", val / 3600, (val % 3600) / 60, val % 60);
    }

    /**
     * Appends "column = ? " to a dynamic UPDATE's SET list, after ", " when a column was already
     * added, and marks the list as started.
     */
    public static void addParamField(StringBuilder sql, String column, BooleanWrapper added) {
        if (added.isBoolVal()) {
            sql.append(", ");
        }
        sql.append(column).append(" = ? ");
        added.setBoolVal(true);
    }

    public static RecallDTO toRecallDTO(PMSRecall recall) {
        RecallDTO dto = new RecallDTO();
        dto.setPmsRecallId(recall.getPmsRecallId());
        dto.setPractitionerId(recall.getPractitionerId());
        dto.setPatientId(recall.getInternalId());
        dto.setFirstName(recall.getFirstName());
        dto.setLastName(recall.getLastName());
        dto.setDob(recall.getDob());
        dto.setAddress1(recall.getAddress1());
        dto.setAddress2(recall.getAddress2());
        dto.setCity(recall.getCity());
        dto.setPostcode(recall.getPostcode());
        dto.setMobileNum(recall.getMobileNum());
        dto.setMedicareNum(recall.getMedicareNum());
        dto.setRequestDate(recall.getRequestDate());
        dto.setCreateDate(recall.getCreateDate());
        dto.setTestName(recall.getTestName());
        dto.setAction(recall.getAction());
        return dto;
    }

    /**
     * The registration PDF's path: saveFolder/Lastname_Firstname_yyyyMMdd_HHmmss.pdf, creating the
     * folder when missing. Returns null when no folder is configured, so the PDF is not saved.
     */
    public static String getRegistrationPdfPath(PatientExtDTO patient, String saveFolder, Logger logger) {
        if (saveFolder == null || saveFolder.trim().isEmpty()) {
            logger.info("No registration save folder set; the registration pdf is not saved");
            return null;
        }
        File folder = new File(saveFolder.trim());
        if (!folder.isDirectory() && folder.mkdirs()) {
            logger.info("Created registration save folder " + folder.getAbsolutePath());
        }
        String fileName = fileNamePart(patient.getLastName()) + "_" + fileNamePart(patient.getFirstName()) + "_"
                + LocalDateTime.now().format(FILE_STAMP_FORMAT) + ".pdf";
        return new File(folder, fileName).getPath();
    }

    private static String fileNamePart(String name) {
        return name == null ? "" : name.trim().replaceAll("[^A-Za-z0-9-]", "_");
    }

    /**
     * The patient's registration details as an XHTML page, one table row per field.
     */
    public static String patientToHTML(PatientExtDTO patient) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"UTF-8\"/>");
        html.append("<title>Patient registration</title>");
        html.append("<style>body { font-family: sans-serif; font-size: 11pt; } td { padding: 3px 8px; } "
                + "td.label { font-weight: bold; }</style></head><body>");
        html.append("<h2>Patient registration</h2><table>");
        addRow(html, "First name", patient.getFirstName());
        addRow(html, "Last name", patient.getLastName());
        addRow(html, "Date of birth", patient.getDateOfBirth() != null ? patient.getDateOfBirth().format(ISO_DATE_FORMAT) : null);
        addRow(html, "Gender", patient.getGender());
        addRow(html, "Address", patient.getAddress1());
        addRow(html, "City", patient.getCity());
        addRow(html, "Postcode", patient.getPostcode());
        addRow(html, "Mobile", patient.getMobile());
        addRow(html, "Medicare number", patient.getMedicareNumber());
        addRow(html, "Medicare IRN", patient.getMedicareIRN());
        addRow(html, "Medicare expiry", patient.getMedicareExpiry());
        addRow(html, "Private insurer", patient.getPrivateInsurer());
        addRow(html, "Insurer member number", patient.getPrivateInsurerMemberNumber());
        addRow(html, "Insurer expiry", patient.getPrivateInsurerExpiry());
        addRow(html, "Consent to medical notifications", patient.getMedicalNotificationsConsent() ? "Yes" : "No");
        html.append("</table><p>Created ").append(LocalDateTime.now().format(ISO_TIMESTAMP_FORMAT)).append("</p>");
        html.append("</body></html>");
        return html.toString();
    }

    private static void addRow(StringBuilder html, String label, String value) {
        html.append("<tr><td class=\"label\">").append(escape(label)).append("</td><td>")
                .append(escape(value)).append("</td></tr>");
    }

    private static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Renders XHTML to PDF. The PDF is written to pdfPath when one is given; its bytes are
     * returned either way.
     */
    public static byte[] html2Pdf(String html, String pdfPath) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        PdfRendererBuilder builder = new PdfRendererBuilder();
        builder.useFastMode();
        builder.withHtmlContent(html, "");
        builder.toStream(bos);
        builder.run();
        byte[] data = bos.toByteArray();
        if (pdfPath != null) {
            try (OutputStream os = new FileOutputStream(pdfPath)) {
                os.write(data);
            }
        }
        return data;
    }
}
