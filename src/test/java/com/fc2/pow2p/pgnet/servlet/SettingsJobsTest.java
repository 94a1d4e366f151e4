/*
 * Checks the liveness servlet, the setup portal and LocationServlet's location and condition
 * actions over HTTP against the shared webapp. Location and condition live in the PGNetController
 * singleton, so tests set or clear what they later read. Remote requests come from WebApp.REMOTE
 * and must be refused without changing state.
 */
package com.fc2.pow2p.pgnet.servlet;

import static com.fc2.pow2p.pgnet.WebApp.LOCAL;
import static com.fc2.pow2p.pgnet.WebApp.REMOTE;
import static com.fc2.pow2p.pgnet.WebApp.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fc2.pow2p.pgnet.WebApp;

import java.math.BigDecimal;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Liveness page, setup portal and the location and condition settings.
 */
public class SettingsJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		WebApp.start();
	}

	private static Map<String, Object> location(String from, String query) throws Exception {
		return JSON.decode(get(from, "/LocationServlet?" + query).text());
	}

	@Test
	public void testServletAnswersItsText() throws Exception {
		// The text ends with the platform line separator.
		assertEquals("Test Servlet... " + System.lineSeparator(), get(LOCAL, "/TestServlet").text());
	}

	@Test
	public void portalShowsSetupOnlyToALocalClient() throws Exception {
		final WebApp.Response local = get(LOCAL, "/PortalBarTenderServlet");
		assertEquals(200, local.status);
		assertTrue(local.text().contains("Radidas setup"));
		// A remote client sees no portal at all, only a 404.
		assertEquals(404, get(REMOTE, "/PortalBarTenderServlet").status);
	}

	@Test
	public void locationIsSetOnlyAtTheControllersZoomAndCleared() throws Exception {
		// query reports the controller's zoom, 8.
		assertEquals(new BigDecimal(8), location(LOCAL, "action=query").get("z"));

		Map<String, Object> set = location(LOCAL, "action=set&x=58240&y=25800&z=8&city=Fukushima");
		assertEquals(new BigDecimal(58240), set.get("x"));
		assertEquals("Fukushima", set.get("city"));

		// A location at zoom 7 is refused; the answer has no x and the earlier Fukushima location
		// stays.
		set = location(LOCAL, "action=set&x=1&y=2&z=7&city=Elsewhere");
		assertFalse(set.containsKey("x"));
		Map<String, Object> query = location(LOCAL, "action=query");
		assertEquals(new BigDecimal(25800), query.get("y"));
		assertEquals("Fukushima", query.get("city"));

		location(LOCAL, "action=clear");
		assertFalse(location(LOCAL, "action=query").containsKey("x"));
	}

	@Test
	public void conditionComesFromTheEnvCodePullDownAndIgnoresANonNumber() throws Exception {
		location(LOCAL, "action=setcondition&condition=2");
		// A condition that is not a number is ignored, so condition stays 2.
		location(LOCAL, "action=setcondition&condition=two");
		final Map<String, Object> query = location(LOCAL, "action=query");
		assertEquals(new BigDecimal(2), query.get("condition"));
		final Map<String, Object> conditions = (Map<String, Object>) query.get("conditions");
		assertEquals("indoors", conditions.get("2"));
		// The pull-down lists the three ENV_CODE rows.
		assertEquals(3, conditions.size());
	}

	/** Two clients at once: each answer is that of its own action, a query's with the pull-down. */
	@Test
	public void concurrentClientsGetTheirOwnActions() throws Exception {
		// Only query answers carry the pull-down, so an answer built for the other client's action
		// fails the check.
		WebApp.together(() -> answers("action=query", true), () -> answers("action=set&x=1&y=2&z=7", false));
	}

	private static Object answers(String query, boolean withConditions) throws Exception {
		// 500 rounds per client give the two clients many chances to overlap.
		for (int i = 0; i < 500; i++) {
			assertEquals(query, withConditions, location(LOCAL, query).containsKey("conditions"));
		}
		return null;
	}

	@Test
	public void remoteClientGetsAnErrorAndChangesNothing() throws Exception {
		// Clearing first means a null x afterwards shows that the remote set changed nothing.
		location(LOCAL, "action=clear");
		assertEquals("ERR", location(REMOTE, "action=set&x=5&y=6&z=8&city=Remote").get("ERR"));
		assertNull(location(LOCAL, "action=query").get("x"));
	}
}
