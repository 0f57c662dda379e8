package com.evvelin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The service's configuration checks: each ends serviceMain with exit code 1 before any connection. */
class PMSPluginServiceTest {

	@TempDir
	Path dir;

	@AfterEach
	void clearProps() {
		System.clearProperty("props");
	}

	@Test
	void configurationErrorsEndWithExitCode1() throws Exception {
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "no -Dprops");

		System.setProperty("props", "plugin.properties");
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "bare file name");

		File noKey = dir.resolve("nokey.properties").toFile();
		Files.writeString(noKey.toPath(), "booking.server.host=localhost\nbooking.server.port=1\nupdate.period=60\nupload.days=1\n");
		System.setProperty("props", noKey.getPath());
		assertEquals(1, new PMSPluginService().serviceMain(new String[0]), "no apikey");
	}
}
