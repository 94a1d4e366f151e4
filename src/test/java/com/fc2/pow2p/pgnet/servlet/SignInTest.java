package com.fc2.pow2p.pgnet.servlet;

import static com.fc2.pow2p.pgnet.WebApp.LOCAL;
import static com.fc2.pow2p.pgnet.WebApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.WebApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The sign-in callback against the stand-in from stubs/, running on loopback. The refused exchange
 * runs after the completed one, whose sign-in it must leave as it was.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SignInTest {

	private static Process standIn;

	@BeforeClass
	public static void startStandIn() throws Exception {
		WebApp.start();
		final int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		standIn = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"stubs/SignInStandIn.java", String.valueOf(port), "radidas_tester").redirectErrorStream(true).start();
		new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
		System.setProperty(PGNetController.ACCESS_TOKEN_URL_PROPERTY, "http://127.0.0.1:" + port + "/oauth/access_token");
	}

	@AfterClass
	public static void stopStandIn() {
		standIn.destroy();
	}

	private static Map<String, Object> config() throws Exception {
		return (Map<String, Object>) DisplayDataTest.display(LOCAL, "info=false").get("config");
	}

	@Test
	public void callbackCompletesTheSignIn() throws Exception {
		final WebApp.Response page = get(LOCAL, "/TwitterPostAuthServlet?oauth_token=t1&oauth_verifier=v1");
		assertEquals(200, page.status);
		assertTrue(page.text().contains("Authorizing"));
		final Map<String, Object> config = config();
		assertEquals("radidas_tester", config.get("screenName"));
		// Compared as a BigDecimal built from the AUTHORIZED ordinal, because that is how the
		// status number is checked here.
		assertEquals(new BigDecimal(PGNetController.ServerStatusCode.AUTHORIZED.ordinal()), config.get("serverStatusCode"));
	}

	@Test
	public void refusedExchangeShowsThePageAndChangesNothing() throws Exception {
		final WebApp.Response page = get(LOCAL, "/TwitterPostAuthServlet?oauth_token=t2");
		assertEquals(200, page.status);
		assertTrue(page.text().contains("Authorizing"));
		assertEquals("radidas_tester", config().get("screenName"));
	}
}
