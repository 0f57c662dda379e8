package standin.connector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for the practice's document connector service (myhealth.connector.endpoint), which
 * com.evvelin.util.MyhealthConnector calls. Documents are PDF files in a folder:
 * &lt;folder&gt;/&lt;type&gt;/&lt;patientId&gt;/&lt;documentId&gt;.pdf, e.g. docs/Certificate/7/12.pdf.
 * GET /document?type=&amp;patientId=&amp;documentId= answers that file's bytes, or 404 when there is none.
 * POST /send (form fields type, patientId, documentId, email) prints the request on standard output
 * and answers 200 when the document exists, else 404; "SendPrescription" sends the file of type
 * Prescription.
 * Run: java -cp target/pms-plugin.jar standin.connector.DocumentConnector 8090 docs
 */
public class DocumentConnector {

	private static HttpServer server;

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("Document connector on port " + server.getAddress().getPort() + ", documents in " + args[1]);
	}

	/** Starts serving the folder on the port (0 for any free port); returns the port. */
	public static synchronized int start(int port, Path folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/document", ex -> {
			Map<String, String> q = params(ex.getRequestURI().getRawQuery());
			answer(ex, find(folder, q.get("type"), q));
		});
		server.createContext("/send", ex -> {
			Map<String, String> f = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			System.out.println("send type=" + f.get("type") + " patientId=" + f.get("patientId") + " documentId=" + f.get("documentId")
					+ " email=" + f.get("email"));
			String type = "SendPrescription".equalsIgnoreCase(f.get("type")) ? "Prescription" : f.get("type");
			answer(ex, find(folder, type, f) != null ? new byte[0] : null);
		});
		server.start();
		return server.getAddress().getPort();
	}

	public static synchronized void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	private static byte[] find(Path folder, String type, Map<String, String> p) throws IOException {
		if (type == null) return null;
		Path file = folder.resolve(type).resolve(String.valueOf(p.get("patientId"))).resolve(p.get("documentId") + ".pdf");
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	private static void answer(HttpExchange ex, byte[] body) throws IOException {
		ex.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body);
			}
		}
		ex.close();
	}

	private static Map<String, String> params(String text) {
		Map<String, String> map = new HashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return map;
	}
}
