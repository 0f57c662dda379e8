package com.evvelin.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * HTTP client of the practice's document connector service. The endpoint may be null, in which
 * case nothing is fetched or sent.
 */
public class MyhealthConnector {

    /**
     * GETs endpoint/document with the type and ids; returns the body on HTTP 200, otherwise null.
     */
    public static byte[] getDocument(String endpoint, String documentType, int patientId, int documentId) throws IOException {
        if (endpoint == null) {
            return null;
        }
        String query = "type=" + encode(documentType) + "&patientId=" + patientId + "&documentId=" + documentId;
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/document?" + query).openConnection();
        try {
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream is = conn.getInputStream()) {
                return is.readAllBytes();
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POSTs the form fields type, patientId, documentId and email to endpoint/send; true on HTTP 200.
     */
    public static boolean sendDocument(String endpoint, String documentType, int patientId, int documentId, String email) throws IOException {
        if (endpoint == null) {
            return false;
        }
        String form = "type=" + encode(documentType) + "&patientId=" + patientId + "&documentId=" + documentId
                + "&email=" + encode(email);
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + "/send").openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String val) {
        return val == null ? "" : URLEncoder.encode(val, StandardCharsets.UTF_8);
    }
}
