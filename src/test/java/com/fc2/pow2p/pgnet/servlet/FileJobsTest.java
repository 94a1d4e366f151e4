/*
 * Exercises the webapp's file jobs over real HTTP: CSV download, icon images, signal-level log
 * analysis through PgLevelAnalyzingServlet and the local-only JSP tag. The log helper writes
 * synthetic logs with timestamps from START one second apart, so each expected row time is START
 * plus whole seconds. Analysis tests post through WebApp.upload and decode the JSON answer, where
 * code 0 means success.
 */
package com.fc2.pow2p.pgnet.servlet;

import static com.fc2.pow2p.pgnet.WebApp.LOCAL;
import static com.fc2.pow2p.pgnet.WebApp.REMOTE;
import static com.fc2.pow2p.pgnet.WebApp.get;
import static com.fc2.pow2p.pgnet.WebApp.upload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fc2.pow2p.pgnet.WebApp;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import net.arnx.jsonic.JSON;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSV download, icon maker, signal-level analysis and the local-only tag.
 */
public class FileJobsTest {

	/**
	 * A fixed instant in epoch milliseconds, so expected row times are exact.
	 */
	private static final long START = 1764550800000L;

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	/**
	 * The CSV request is a JSON document sent URL-encoded in the form field param.
	 */
	private static WebApp.Response csv(String json) throws Exception {
		return WebApp.request(LOCAL, "POST", "/CsvDownloaderServlet", "application/x-www-form-urlencoded",
				("param=" + URLEncoder.encode(json, "UTF-8")).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void csvIsMs932WithCrlfQuotedStringsAndPlainNumbers() throws Exception {
		final WebApp.Response answer = csv("{\"filename\":\"x\",\"header\":[\"場所\",\"rate\"],"
				+ "\"data\":[[\"福島\",1.50],[null,2E+1]]}");
		assertTrue(answer.headers.contains("Content-Disposition: filename=x.csv"));
		// MS932 text, CRLF between rows and none after the last; strings are quoted, 1.50 keeps
		// its digits, 2E+1 becomes 20 and null becomes an empty field.
		assertEquals("\"場所\",\"rate\"\r\n\"福島\",1.50\r\n,20", new String(answer.body, "MS932"));
	}

	@Test
	public void csvDoublesTheQuotesInAString() throws Exception {
		assertEquals("\"say \"\"hi\"\"\",1", new String(csv("{\"data\":[[\"say \\\"hi\\\"\",1]]}").body, "MS932"));
	}

	@Test
	public void csvFileNameGetsTheCsvExtensionUnlessItHasIt() throws Exception {
		// A missing filename becomes download; .csv is added unless the name already ends in it,
		// in any case.
		assertTrue(csv("{\"data\":[[1]]}").headers.contains("filename=download.csv\r\n"));
		assertTrue(csv("{\"filename\":\"a.txt\"}").headers.contains("filename=a.txt.csv\r\n"));
		assertTrue(csv("{\"filename\":\"b.CSV\"}").headers.contains("filename=b.CSV\r\n"));
	}

	private static boolean hasPixel(WebApp.Response answer, int argb) throws Exception {
		// Decodes the PNG or other image and checks the 128-pixel width before scanning every
		// pixel for an exact ARGB match.
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(answer.body));
		assertEquals(128, image.getWidth());
		for (int x = 0; x < 128; x++) {
			for (int y = 0; y < 128; y++) {
				if (image.getRGB(x, y) == argb) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void iconDrawsTheNameInTheColour() throws Exception {
		assertTrue(hasPixel(get(LOCAL, "/RadidasIconMakerServlet?name=Radi&color=%23ff0000"), 0xffff0000));
		assertTrue(hasPixel(get(LOCAL, "/RadidasIconMakerServlet?frend=1&name=Radi"), 0xff000080));
		assertFalse(hasPixel(get(LOCAL, "/RadidasIconMakerServlet"), 0xff000080));
		// A frend value holding ../ path segments gets a 500.
		assertEquals(500, get(LOCAL, "/RadidasIconMakerServlet?frend=..%2F..%2Fx").status);
	}

	/** Log lines one second apart, alternating 1.0 and 3.0, then the given bad lines. */
	private static byte[] log(int lines, int badLines) {
		final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			// Lines alternate 1.0 and 3.0, starting with 1.0; bad lines go after all good lines.
			sb.append(format.format(START + i * 1000L)).append(" INFO  - ").append(i % 2 == 0 ? "1.0" : "3.0").append('\n');
		}
		for (int i = 0; i < badLines; i++) {
			sb.append("not a log line\n");
		}
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, Object> analyze(byte[] content) throws Exception {
		return JSON.decode(upload("SigLevel.log", content).text());
	}

	@Test
	public void analysisGivesOneRowPerFullTenLineWindow() throws Exception {
		// 20 lines with 10-line windows give 20 − 10 + 1 = 11 rows; two bad lines are still
		// accepted.
		final Map<String, Object> result = analyze(log(20, 2));
		assertEquals(new BigDecimal(0), result.get("code"));
		assertEquals("SigLevel.log", result.get("fileName"));
		final List<Object> data = (List<Object>) result.get("data");
		assertEquals(11, data.size());
		// The first row is stamped at the tenth line, START + 9000.
		assertEquals(JSON.decode("[" + (START + 9000) + ",3,50]"), data.get(0));
	}

	@Test
	public void largeLogsUseAFiftyLineWindowEveryFifthRow() throws Exception {
		final List<Object> data = (List<Object>) analyze(log(10050, 0)).get("data");
		assertEquals(2001, data.size());
		assertEquals(new BigDecimal(START + 49000), ((List<Object>) data.get(0)).get(0));
		assertEquals(new BigDecimal(START + 54000), ((List<Object>) data.get(1)).get(0));
	}

	@Test
	public void analysisRefusesShortBadAndEmptyLogs() throws Exception {
		// Nine lines cannot fill one window, so the answer is code 2.
		Map<String, Object> result = analyze(log(9, 0));
		assertEquals(new BigDecimal(2), result.get("code"));
		assertTrue(((String) result.get("message")).startsWith("データの数が少なすぎ"));

		// A third bad line turns the same 20 lines into a format error.
		result = analyze(log(20, 3));
		assertEquals(new BigDecimal(2), result.get("code"));
		assertTrue(((String) result.get("message")).startsWith("データフォーマットがおかしい"));

		// An empty upload is code 1.
		assertEquals(new BigDecimal(1), analyze(new byte[0]).get("code"));
	}

	@Test
	public void aZeroAverageHasNoDriftRate() throws Exception {
		// Every value set to 0.0 makes the average zero, and the third element of the row is then
		// null.
		final byte[] zeros = new String(log(10, 0), StandardCharsets.UTF_8).replaceAll("[13]\\.0", "0.0").getBytes(StandardCharsets.UTF_8);
		assertEquals(JSON.decode("[" + (START + 9000) + ",0,null]"), ((List<Object>) analyze(zeros).get("data")).get(0));
	}

	@Test
	public void concurrentAnalysesReadTheirOwnDates() throws Exception {
		final byte[] content = log(2000, 0);
		final Map<String, Object> alone = analyze(content);
		// Two threads each analyse five times and every result must equal the lone one.
		final Callable<Object> again = () -> {
			for (int i = 0; i < 5; i++) {
				assertTrue("an analysis beside another differs from one alone", alone.equals(analyze(content)));
			}
			return null;
		};
		WebApp.together(again, again);
	}

	@Test
	public void typeZeroReadsTheLogInTheUsersHome() throws Exception {
		final String realHome = System.getProperty("user.home");
		// user.home is JVM-wide and the server runs in this JVM, so the finally restores it for
		// later tests.
		System.setProperty("user.home", home.getRoot().getPath());
		try {
			// type 0 with no file reads Radidas/log/SigLevel.log under user.home; here it is not
			// there yet.
			Map<String, Object> result = JSON.decode(upload(null, null, "type", "0").text());
			assertEquals("PG信号レベルファイルが所定の場所にないみたい...", result.get("message"));

			final File logDir = home.newFolder("Radidas", "log");
			Files.write(new File(logDir, "SigLevel.log").toPath(), log(12, 0));
			result = JSON.decode(upload(null, null, "type", "0").text());
			assertEquals(new BigDecimal(0), result.get("code"));
			// 12 lines give 12 − 10 + 1 = 3 rows.
			assertEquals(3, ((List<Object>) result.get("data")).size());
		} finally {
			System.setProperty("user.home", realHome);
		}
	}

	@Test
	public void localTagShowsItsBodyOnlyToALocalRequest() throws Exception {
		final String local = get(LOCAL, "/islocal.jsp").text();
		assertTrue(local, local.contains("before LOCAL ONLY after"));
		final String remote = get(REMOTE, "/islocal.jsp").text();
		// For a remote client the tag drops its body, leaving the two surrounding spaces.
		assertTrue(remote, remote.contains("before  after"));
	}
}
