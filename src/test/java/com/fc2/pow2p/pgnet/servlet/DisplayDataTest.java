/*
 * Checks RadidasServlet's JSONP answer against ALL_DATA rows inserted once for the class in a
 * shared database and webapp. Every request passes the test's NOW as timestamp, so the server's
 * current half hour is END; slot numbers in the answers are times divided by HALF_HOUR. The config
 * test also drives LocationServlet first, because config reflects the controller singleton that
 * every test class shares.
 */
package com.fc2.pow2p.pgnet.servlet;

import static com.fc2.pow2p.pgnet.WebApp.LOCAL;
import static com.fc2.pow2p.pgnet.WebApp.REMOTE;
import static com.fc2.pow2p.pgnet.WebApp.get;
import static com.fc2.pow2p.pgnet.WebApp.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fc2.pow2p.pgnet.WebApp;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.arnx.jsonic.JSON;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * RadidasServlet's display data on rows of three sensors: "mapA" reporting now with alert flag 2,
 * "alertA" whose flags ran 0, 0, 3, 3, 0 until three hours ago, and "old" (flag 3) and "quiet"
 * (flag 0), silent for two days.
 */
public class DisplayDataTest {

	private static final long HALF_HOUR = 30 * 60 * 1000L;
	private static final long NOW = System.currentTimeMillis();
	/** the half hour that the current map window ends at */
	private static final long END = NOW / HALF_HOUR * HALF_HOUR;

	/**
	 * The rate goes into two columns and the other columns are fixed; the chart row in
	 * chartsHoldTheNamedUsersOrEveryone shows them in this order.
	 */
	private static void row(String user, long ts, long x, long y, String rate, int flag) throws Exception {
		sql("INSERT INTO ALL_DATA VALUES (?, ?, ?, ?, ?, 0.05, 0.06, ?, 1, ?)",
				user, new Timestamp(ts), x, y, new BigDecimal(rate), new BigDecimal(rate), flag);
	}

	@BeforeClass
	public static void rows() throws Exception {
		WebApp.start();
		// mapA has a row one week and ten minutes back, one 61 minutes back and the current one
		// with flag 2.
		row("mapA", END - 7 * 24 * 2 * HALF_HOUR - 10 * 60 * 1000L, 100, 200, "0.07", 0);
		row("mapA", END - 61 * 60 * 1000L, 100, 200, "0.09", 0);
		row("mapA", END, 100, 200, "0.11", 2);
		final int[] flags = {0, 0, 3, 3, 0};
		for (int i = 0; i < flags.length; i++) {
			// alertA's five rows sit 10 to 6 half hours before END, with rates 0.20 to 0.24.
			row("alertA", END - (10 - i) * HALF_HOUR, 300, 400, "0.2" + i, flags[i]);
		}
		// old is exactly 96 half hours back, and quiet two half hours before that; both count as
		// asleep.
		row("old", END - 2 * 24 * 2 * HALF_HOUR, 500, 600, "0.05", 3);
		row("quiet", END - 2 * 24 * 2 * HALF_HOUR - 2 * HALF_HOUR, 700, 800, "0.05", 0);
		// Gives the cell 300, 400 a city name for the cities and loc fields.
		sql("INSERT INTO LOCATION_INDEX VALUES (300, 400, 'Iwaki')");
	}

	static Map<String, Object> display(String from, String query) throws Exception {
		// Answers are callback( JSON ); the wrapper is checked and stripped before decoding.
		final String text = get(from, "/RadidasServlet?timestamp=" + NOW + "&" + query).text();
		assertTrue(text, text.startsWith("callback(") && text.trim().endsWith(");"));
		return JSON.decode(text.substring("callback(".length(), text.lastIndexOf(");")));
	}

	@Test
	public void configCarriesConditionLocationAndStatus() throws Exception {
		get(LOCAL, "/LocationServlet?action=setcondition&condition=1");
		get(LOCAL, "/LocationServlet?action=set&x=58240&y=25800&z=8&city=Fukushima");
		// Condition 1 must already have an ENV_CODE description for conditionName.
		Map<String, Object> config = (Map<String, Object>) display(LOCAL, "info=false").get("config");
		assertEquals(new BigDecimal(1), config.get("condition"));
		assertEquals("outdoors, 1 m above ground", config.get("conditionName"));
		// lat and lng are the centre of cell 58240, 25800 at zoom 8, the same values as
		// CoordinateConverterTest.
		assertEquals(new BigDecimal("35.708608"), config.get("lat"));
		assertEquals(new BigDecimal("139.924622"), config.get("lng"));
		assertEquals("58240_25800", config.get("xy"));
		assertEquals(true, config.get("localMode"));
		assertEquals(true, config.get("configured"));
		assertTrue(config.containsKey("screenName"));
		assertTrue(config.containsKey("serverStatusCode"));

		get(LOCAL, "/LocationServlet?action=clear");
		config = (Map<String, Object>) display(LOCAL, "info=false").get("config");
		// With no location the config falls back to a fixed latitude and reports not configured.
		assertEquals(new BigDecimal("37.421501"), config.get("lat"));
		assertEquals(false, config.get("configured"));
		// A remote client counts as configured even though the location is cleared.
		config = (Map<String, Object>) display(REMOTE, "info=false").get("config");
		assertEquals(false, config.get("localMode"));
		assertEquals(true, config.get("configured"));
	}

	@Test
	public void callbackNameIsUsedWhenItIsAnIdentifier() throws Exception {
		assertTrue(get(LOCAL, "/RadidasServlet?info=false&callback=show.data").text().startsWith("show.data({"));
		// alert(1) is not a dotted identifier, so the default callback name is used.
		assertTrue(get(LOCAL, "/RadidasServlet?info=false&callback=alert(1)").text().startsWith("callback({"));
	}

	@Test
	public void latestIsTheCurrentHalfHour() throws Exception {
		// Both sides format in this JVM's default time zone.
		assertEquals(new SimpleDateFormat("M/d H:mm").format(END), display(LOCAL, "info=false").get("latest"));
	}

	@Test
	public void alertsKeepOnlyTheChangesOfSensorsThatAlerted() throws Exception {
		final Map<String, Object> data = display(LOCAL, "info=false&alert=true");
		final Map<String, Object> alerts = (Map<String, Object>) data.get("alerts");
		// Alerts are keyed x_y_user and list [slot, flag] only where the flag changes: alertA's 0,
		// 0, 3, 3, 0 gives the rise at slot first+2 and the return at first+4.
		final long first = END / HALF_HOUR - 10;
		assertEquals(JSON.decode("[[" + (first + 2) + ",3],[" + (first + 4) + ",0]]"), alerts.get("300_400_alertA"));
		assertEquals(JSON.decode("[[" + END / HALF_HOUR + ",2]]"), alerts.get("100_200_mapA"));
		// old has one alert at slot END/HALF_HOUR − 96, and quiet never alerted, so it has no key.
		assertEquals(JSON.decode("[[" + (END / HALF_HOUR - 96) + ",3]]"), alerts.get("500_600_old"));
		assertFalse(alerts.containsKey("700_800_quiet"));
		assertEquals("Iwaki", ((Map<String, Object>) data.get("cities")).get("300_400"));
	}

	@Test
	public void infoListsTheLatestRowBySeverityThenSleep() throws Exception {
		final Map<String, Map<String, Object>> info =
				(Map<String, Map<String, Object>>) display(LOCAL, "").get("info");
		// Key order is the order the page uses: mapA with severity 2, then alertA (awake), then
		// the sleeping old and quiet.
		assertEquals(Arrays.asList("mapA", "alertA", "old", "quiet"), new ArrayList<>(info.keySet()));
		assertEquals(new BigDecimal(2), info.get("mapA").get("severity"));
		assertEquals("warning", info.get("mapA").get("alert"));
		assertEquals("Iwaki", info.get("alertA").get("loc"));
		// old's last flag was 3, but a sleeping sensor is reported with severity 0.
		assertEquals(new BigDecimal(0), info.get("old").get("severity"));
		assertEquals(true, info.get("old").get("sleep"));
		assertEquals(false, info.get("alertA").get("sleep"));
	}

	@Test
	public void chartsHoldTheNamedUsersOrEveryone() throws Exception {
		Map<String, List<List<Object>>> charts = (Map<String, List<List<Object>>>)
				display(LOCAL, "info=false&chart=true&chart%5B%5D=alertA").get("charts");
		assertEquals(Arrays.asList("alertA"), new ArrayList<>(charts.keySet()));
		assertEquals(5, charts.get("alertA").size());
		// The last alertA row is slot END/HALF_HOUR − 6, with rates at four decimals.
		assertEquals(JSON.decode("[" + (END / HALF_HOUR - 6) + ",0.2400,0.0500,0.0600,0.2400,1]"),
				charts.get("alertA").get(4));

		charts = (Map<String, List<List<Object>>>) display(LOCAL, "info=false&chart=true").get("charts");
		// Without chart[] every user with rows is charted: 4.
		assertEquals(4, charts.size());
	}

	@Test
	public void mapDataFillsHalfHourAndWeekSlots() throws Exception {
		final Map<String, Object> mapData = (Map<String, Object>) display(LOCAL,
				"info=false&map=true&map%5B%5D=0&map%5B%5D=200&map%5B%5D=0&map%5B%5D=300").get("mapData");
		assertEquals(JSON.decode("[0,200,0,300]"), mapData.get("validRange"));
		final Map<String, Map<String, Map<String, Object>>> data =
				(Map<String, Map<String, Map<String, Object>>>) mapData.get("data");
		assertEquals(1, data.size());
		// The current rate 0.11 and the rate from 61 minutes back fill half-hour slots, the
		// week-old 0.07 fills a later slot, and the last element is the latest flag.
		assertEquals(JSON.decode("[1,0.1100,null,0.0900,null,null,null,null,0.0700,null,null,2]"),
				data.get("100").get("200").get("mapA"));

		final Map<String, Object> whole = (Map<String, Object>) display(LOCAL, "map=true&maponly=true").get("mapData");
		// Without map[] the range is the whole zoom-8 mesh, 0 to 65535, and maponly leaves config
		// out.
		assertEquals(JSON.decode("[0,65535,0,65535]"), whole.get("validRange"));
		assertNull(display(LOCAL, "map=true&maponly=true").get("config"));
	}
}
