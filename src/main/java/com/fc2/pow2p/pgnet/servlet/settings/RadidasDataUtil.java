/*
 * Fills a caller-supplied result map with dashboard data read from the all_data table: a half-hour
 * "latest" label, per-sensor alert histories, a latest-reading list ordered by severity, per-user
 * chart series, and a mesh-cell map of recent and earlier readings. doExecute chooses which
 * builders run. Each builder runs one query, walks rows sorted by its grouping key, starts a new
 * group whenever the key changes, and stores the result under its own key in retMap. buildInfoData
 * and addInfoDataWk2 share the static screenNameOrderMap, which is loaded lazily and only touched
 * by methods that hold the class lock.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.CoordinateConverter;
import com.fc2.pow2p.pgnet.PGAlertInfo;
import com.fc2.pow2p.pgnet.PGNetController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

public class RadidasDataUtil {

	/**
	 * 32 days in milliseconds; the chart and info queries look back this far, plus ten minutes.
	 */
	private static final long CHART_DATA_TIME_SPAN = 32 * 24 * 3600 * 1000L;

	/**
	 * 3 days in milliseconds, which matches the 72-hour alertSpan that buildAlertData reports.
	 */
	private static final long ALERT_DATA_TIME_SPAN =  3 * 24 * 3600 * 1000L;

	/**
	 * Length of one half-hour slot; alert and chart timestamps are sent as counts of these slots.
	 */
	private static final long TIME_STAMP_QUANTIZE_VALUE = 30 * 60 * 1000L;
	
	/**
	 * 3 hours, which is exactly the seven half-hour slots IDX_NOW to IDX_180
	 * (offsets 0 to 6 × 30 min).
	 */
	private static final long MAP_DATA_TIME_WINDOW = 3 * 3600 * 1000L;
	/**
	 * Distances back from the current window's end to the ends of the one-, two- and four-week
	 * comparison windows; each of those windows is MAP_DATA_TIME_WINDOW long.
	 */
	private static final long MAP_DATA_PREV_1W = 7 * 24 * 3600 * 1000L;
	private static final long MAP_DATA_PREV_2W = 14 * 24 * 3600 * 1000L;
	private static final long MAP_DATA_PREV_4W = 28 * 24 * 3600 * 1000L;

	/**
	 * Every member is static, so instances are never needed.
	 */
	private RadidasDataUtil() {
	}

	/**
	 * SimpleDateFormat keeps mutable state, so every use of this shared instance locks on it.
	 */
	private static final DateFormat DF_CURRENT = new SimpleDateFormat("M/d H:mm");

	/**
	 * Positions in the 12-element list that buildMapData stores for each cell and screen name.
	 */
	private static final int IDX_ENV_CODE = 0;

	private static final int IDX_NOW = 1;
	private static final int IDX_30 = 2;
	private static final int IDX_60 = 3;
	private static final int IDX_90 = 4;
	private static final int IDX_120 = 5;
	private static final int IDX_150 = 6;
	private static final int IDX_180 = 7;
	/**
	 * Slots for the reading found in the window one, two or four weeks before the current one.
	 */
	private static final int IDX_ENV_1W_BEFORE = 8;
	private static final int IDX_ENV_2W_BEFORE = 9;
	private static final int IDX_ENV_4W_BEFORE = 10;

	/**
	 * Last position in the list, so each list has IDX_ALERT_SEVERITY + 1 = 12 entries.
	 */
	private static final int IDX_ALERT_SEVERITY = 11;


	/**
	 * Fallback map position, used in buildConfigData whenever no x value is in effect.
	 */
	private static final BigDecimal DEFAULT_LAT = new BigDecimal("37.421501");
	private static final BigDecimal DEFAULT_LNG = new BigDecimal("141.033386");

	/**
	 * @param xxyy
	 *        {x0, x1, y0, y1} range of the map data; any other length means the whole mesh.
	 *        null skips the map data.
	 */
	public static void doExecute(Connection con, long[] xxyy,
			boolean alert, List<String> chartUsers, long timestamp, Map<String, Object> retMap, boolean onlyMapData, short meshDens, boolean info) throws SQLException {

		// With onlyMapData set, only the map section is built; the map itself depends solely on
		// xxyy being non-null.
		if (!onlyMapData) {
			buildTimestampData(retMap);

			if (alert) {
				buildAlertData(con, timestamp, retMap);
			}
			
			if (info) {
				buildInfoData(con, timestamp, retMap);
			}

			// A null list skips the charts, while an empty list means no screen-name filter, so
			// every user is charted.
			if (chartUsers != null) {
				buildChartData(con, timestamp, chartUsers, retMap);
			}
		}
		if (xxyy != null) {
			buildMapData(con, timestamp, xxyy, meshDens, retMap, onlyMapData);
		}
	}

	public static final void buildTimestampData(Map<String, Object> retMap) {
		// Rounds the current time down to a multiple of 30 minutes since the epoch; for example,
		// 2,700,000 ms past a boundary becomes 1.5 slots, which floors to 1 and gives 1,800,000
		// ms.
		long cur = (long) Math.floor(System.currentTimeMillis() / (double) TIME_STAMP_QUANTIZE_VALUE) * TIME_STAMP_QUANTIZE_VALUE;

		Date curTs = new Date(cur);

		synchronized (DF_CURRENT) {
			retMap.put("latest",  DF_CURRENT.format(curTs));
		}
	}

	public static final void buildConfigData(boolean localMode, boolean mirror,
			Integer condition, String conditionName, String screenName, Long x, Long y, short meshDens, Map<String, Object> retMap, PGNetController controller) {

		Long xx = null;
		Long yy = null;

		Map<String, Object> config = new HashMap<String, Object>();
		config.put("mirror", mirror);
		config.put("meshDens", meshDens);
		// Mirror mode ignores the caller's location and condition, so xx stays null and the
		// default coordinates are reported.
		if (mirror) {
			config.put("localMode",  false);
			config.put("configured", true);
			config.put("serverStatusCode", PGNetController.ServerStatusCode.GUEST_MODE.ordinal());
		} else {
			config.put("localMode", localMode);
			// A non-local setup always counts as configured; a local one needs both x and
			// conditionName.
			boolean configured = !localMode || (x != null && conditionName != null);
			config.put("configured", configured);
			config.put("serverStatusCode", controller.getServerStatusCode().ordinal());
			config.put("condition", condition);
			config.put("conditionName", conditionName);
			config.put("screenName", screenName);

			xx = x;
			yy = y;
		}

		if (xx == null) {
			config.put("lat", DEFAULT_LAT);
			config.put("lng", DEFAULT_LNG);

			config.put("x",  null);
			config.put("y",  null);
			config.put("xy", null);
		} else {
			config.put("x",  xx);
			config.put("y",  yy);
			config.put("xy", xx.toString() + "_" + yy.toString());
			// Half a unit is added to each index before conversion, so the point lies midway
			// between index yy and yy+1; the result is rounded half-even to 6 decimal places.
			config.put("lat", new BigDecimal(CoordinateConverter.y2Lat(yy.longValue() + 0.5, meshDens)).setScale(6, RoundingMode.HALF_EVEN));
			config.put("lng", new BigDecimal(CoordinateConverter.x2Lng(xx.longValue() + 0.5, meshDens)).setScale(6, RoundingMode.HALF_EVEN));
		}

		config.put("code2name", PGAlertInfo.CODE_NAME_MAP);
		config.put("code2cat",  PGAlertInfo.ALERT_CAT_TYPE_MAP);

		
		retMap.put("config", config);
	}

	/**
	 * Maps each screen name to its first-seen time. Insertion order runs oldest-first and sets the
	 * order used by addInfoDataWk2. It stays null until buildInfoData first loads it.
	 */
	private static LinkedHashMap<String, Number> screenNameOrderMap = null;

	private static synchronized void createScreenNameOrderMap(Connection con) throws SQLException {
		// The unsynchronized null check in buildInfoData can let two threads reach this method, so
		// it checks again while holding the class lock.
		if (screenNameOrderMap != null) {
			return;
		}

		screenNameOrderMap = new LinkedHashMap<String, Number>();

		// Ordering by the earliest timestamp makes the LinkedHashMap's insertion order
		// oldest-first.
		String sql = "select screen_name, min(timestamp) from all_data group by screen_name order by min(timestamp)";

		PreparedStatement ps = con.prepareStatement(sql);
		ResultSet rs = ps.executeQuery();

		while (rs.next()) {
			String screenName = rs.getString(1);
			long ts = rs.getTimestamp(2).getTime();

			addNewComer(screenName, ts);
		}
		rs.close();
		ps.close();
	}

	/**
	 * Does nothing before the map is loaded. It keeps the first time recorded for a name, so later
	 * calls never move an existing name; new names go to the end.
	 */
	public static final synchronized void addNewComer(String screenName, long firstTime) {

		if (screenNameOrderMap == null) {
			return;
		}

		if (screenNameOrderMap.containsKey(screenName)) {
			return;
		}

		screenNameOrderMap.put(screenName, firstTime);
	}

	public static void buildInfoData(Connection con,
			long timestamp, Map<String, Object> retMap) throws SQLException {

		if (screenNameOrderMap == null) {
			createScreenNameOrderMap(con);
		}

		// Looks back 32 days plus ten minutes; the join keeps each screen name's newest row in
		// that span, and the left join leaves loc null when LOCATION_INDEX has no entry.
		final Timestamp ts = new Timestamp(timestamp - CHART_DATA_TIME_SPAN - 10 * 60 * 1000L); // ten minute offset
		String SQL = "select a.screen_name, a.alert_flag, a.ra48_rate, a.timestamp, b.location, a.x, a.y"
				+ " from ALL_DATA a"
				+ " inner join (select screen_name, max(timestamp) as last_ts from ALL_DATA where timestamp >= ? group by screen_name) c"
				+ " ON a.screen_name = c.screen_name and a.timestamp = c.last_ts"
				+ " left outer join LOCATION_INDEX b"
				+ " ON a.x = b.x and a.y = b.y";

		final long currentTs = System.currentTimeMillis();
		// Sorts in descending order, so the highest severity comes first; as a set it keeps each
		// severity value once.
		final TreeSet<Number> alertCodes = new TreeSet<Number>(new Comparator<Number>(){
			@Override
			public int compare(Number first, Number second) {
				final int firstValue = first.intValue(); 
				final int secondValue = second.intValue(); 
				return secondValue - firstValue;
			} 
		});

		PreparedStatement ps;

		ps = con.prepareStatement(SQL);
		ps.setTimestamp(1,  ts);
		ResultSet rs = ps.executeQuery();

		Map<String, Map<String, Object>> tempMap = new HashMap<String, Map<String, Object>>();

		while (rs.next()) {
			Map<String, Object> data = new HashMap<String, Object>();

			String screenName = rs.getString(1);
			long lastTs = rs.getTimestamp(4).getTime(); 
			data.put("ts", lastTs);

			int alertNum = rs.getInt(2);
			Number objSeverity = PGAlertInfo.ALERT_CAT_TYPE_MAP.get(alertNum);
			int severity = objSeverity == null ? 0 : objSeverity.intValue();

			final long deltaTs = currentTs - lastTs;
			
			// A newest reading more than 3 hours older than the wall clock is reported with
			// severity 0, whatever its alert flag.
			if (deltaTs > MAP_DATA_TIME_WINDOW) {
				severity = 0;
			}

			alertCodes.add(severity);
			
			// A newest reading more than 24 hours old marks the sensor as possibly asleep.
			final boolean mayBeSleep = deltaTs > 24 * 60 * 60 * 1000L;

			data.put("severity", severity);
			data.put("ra48", rs.getObject(3));
			data.put("loc",  rs.getString(5));
			data.put("x",  rs.getLong(6));
			data.put("y",  rs.getLong(7));
			data.put("sleep", mayBeSleep);

			if (severity != 0) {
				data.put("alert", PGAlertInfo.ALERT_CAT_NAME_MAP.get(alertNum));
			}

			// Appends screen names that were first seen after the order map was loaded.
			addNewComer(screenName, lastTs);

			tempMap.put(screenName, data);
		}

		rs.close();
		ps.close();

		final LinkedHashMap<String, Object> infoMap = new LinkedHashMap<String, Object>();
		final Map<String, Map<String, Object>> addWkMap = new HashMap<String, Map<String, Object>>();

		// Builds infoMap in groups by severity, highest first. Each group's entries are moved out
		// of tempMap, so later scans get shorter. Within a group, addInfoDataWk1 puts awake
		// sensors before sleeping ones.
		for (Number alertNum : alertCodes) {
			addWkMap.clear();

			final int alertCd = alertNum.intValue();
			for (Map.Entry<String, Map<String, Object>> ent : tempMap.entrySet()) {
				final String key = ent.getKey();
				final Map<String, Object> data = ent.getValue();
				if (((Number) data.get("severity")).intValue() == alertCd) {
					addWkMap.put(key, data);
				}
			}
			tempMap.keySet().removeAll(addWkMap.keySet());
			addInfoDataWk1(addWkMap, infoMap);
		}

		retMap.put("info", infoMap);
	}


	private static void addInfoDataWk1(
			Map<String, Map<String, Object>> tempMap,
			LinkedHashMap<String, Object> targetMap) {

		// Splits the group: non-sleeping entries are added first, then the rest after they are
		// removed from tempMap; the caller's map is changed in place.
		final Map<String, Map<String, Object>> addWkMap = new HashMap<String, Map<String, Object>>();
		for (Map.Entry<String, Map<String, Object>> ent : tempMap.entrySet()) {
			final String key = ent.getKey();
			final Map<String, Object> data = ent.getValue();
			if (!((Boolean) data.get("sleep"))) {
				addWkMap.put(key, data);
			}
		}
		addInfoDataWk2(addWkMap, targetMap);
		tempMap.keySet().removeAll(addWkMap.keySet());
		addInfoDataWk2(tempMap, targetMap);
	}

	private static synchronized void addInfoDataWk2(
			Map<String, Map<String, Object>> tempMap,
			LinkedHashMap<String, Object> targetMap) {

		// Without a loaded order map, entries are added in HashMap order, which is unspecified.
		if (screenNameOrderMap == null) {
			targetMap.putAll(tempMap);

			return;
		}

		// Iterates a snapshot of the names backward, so the most recently first-seen sensor comes
		// first; names missing from screenNameOrderMap are not added.
		final LinkedList<String> wkList = new LinkedList<String>(screenNameOrderMap.keySet());
		final ListIterator<String> ite = wkList.listIterator(wkList.size());
		String key;
		while (ite.hasPrevious()) {
			key = ite.previous();

			if (tempMap.containsKey(key)) {
				targetMap.put(key, tempMap.get(key));
			}
		}

	}

	public static void buildAlertData(Connection con,
			long timestamp, Map<String, Object> retMap) throws SQLException {

		// Reuses a "cities" map if one is already in retMap, so x_y location names add to it; the
		// first location stored for a key stays.
		Map<String, String> cityMap =
				(Map<String, String>) retMap.get("cities");

		if (cityMap == null) {
			cityMap = new HashMap<String, String>();
			retMap.put("cities", cityMap);
		}

		retMap.put("alertSpan", 72L); // Hour.

		Map<String, Object> alertMap = new HashMap<String, Object>();
		retMap.put("alerts", alertMap);

		String sql = "select a.x, a.y, a.screen_name, a.timestamp, a.alert_flag, b.location "
				+ "from all_data a left outer join location_index b on a.x = b.x and a.y = b.y "
				+ " where a.timestamp >= ?"
				+ " order by a.x, a.y, a.screen_name, a.timestamp";

		PreparedStatement ps = con.prepareStatement(sql);

		// Looks back 3 days plus ten minutes.
		final Timestamp ts = new Timestamp(timestamp - ALERT_DATA_TIME_SPAN - 10 * 60 * 1000); // ten minute offset

		ps.setTimestamp(1,  ts);

		ResultSet rs = ps.executeQuery();

		// Rows arrive sorted by x, y, screen name and time, so each sensor's rows are contiguous.
		// Keyed by x_y_screenName, a group is flushed when the key changes, and only if at least
		// one flag in it was non-zero; sensors with only zero flags are left out.
		String savedClientKey = null;

		List<List<Number>> alerts = new ArrayList<List<Number>>();
		boolean hasAlert = false;
		while (rs.next()) {
			long x = rs.getLong(1);
			long y = rs.getLong(2);
			String screenName = rs.getString(3);
			// Rounds to the nearest slot count: 2,640,000 ms gives 1.47 and becomes 1, while
			// 2,760,000 ms gives 1.53 and becomes 2.
			long cTs = Math.round(rs.getTimestamp(4).getTime() / (double) TIME_STAMP_QUANTIZE_VALUE);
			int flag = rs.getInt(5);
			String location = rs.getString(6);

			final String xyKey = x + "_" + y;
			if (location != null && !cityMap.containsKey(xyKey)) {
				cityMap.put(xyKey, location);
			}

			String clientKey = xyKey + "_" + screenName;
			if (savedClientKey == null || !clientKey.equals(savedClientKey)) {
				if (hasAlert) {
					addAlertData(savedClientKey, alerts, alertMap);
				}
				alerts.clear();
				hasAlert = false;
				savedClientKey = clientKey;
			}
			if (flag != 0) {
				hasAlert = true;
			}
			alerts.add(Arrays.asList(cTs, flag));
		}
		if (hasAlert) { // Flush
			addAlertData(savedClientKey, alerts, alertMap);
		}

		rs.close();
		ps.close();
	}

	private static void addAlertData(String savedClientKey,
			List<List<Number>> alerts, Map<String, Object> alertMap) {

		// Drops each entry whose flag equals the one kept before it, leaving only the points where
		// the flag changes; flags 0,0,3,3,0 become 0,3,0.
		int svFlag = Integer.MIN_VALUE;
		ListIterator<List<Number>> ite = alerts.listIterator();
		while (ite.hasNext()) {
			List<Number> listItem = ite.next();
			int flag = listItem.get(1).intValue();
			if (svFlag != Integer.MIN_VALUE && svFlag == flag) {
				ite.remove();
			} else {
				svFlag = flag;
			}
		}

		// The caller only flushes groups that had a non-zero flag, so the list is never empty. A
		// leading 0 is dropped so the history starts at the first alert; 0,3,0 becomes 3,0.
		List<Number> firstItem = alerts.get(0);
		if (firstItem.get(1).intValue() == 0) {
			alerts.remove(0);
		}

		// Copies the list because the caller clears and reuses it for the next sensor.
		alertMap.put(savedClientKey, new ArrayList<List<Number>>(alerts));
	}

	public static void buildChartData(Connection con,
			long timestamp, List<String> userList, Map<String, Object> retMap) throws SQLException {

		Map<String, Object> chartMap = new HashMap<String, Object>();
		retMap.put("charts", chartMap);

		String whereClause = "";
		if (!userList.isEmpty()) {
			// Builds one placeholder per user and then removes the trailing comma; for example,
			// three users give "in (?,?,?)". Parameters start at 2 because parameter 1 is the
			// timestamp.
			StringBuilder wh = new StringBuilder(" and a.screen_name in (");
			for (int i = 0; i < userList.size(); i++) {
				wh.append("?,");
			}
			wh.setLength(wh.length() - 1);
			wh.append(") ");
			whereClause = wh.toString();
		}
		// The trailing "with ur" asks the database (DB2 syntax) for uncommitted-read isolation.
		String sql = new StringBuilder("select a.screen_name, a.timestamp, a.dose_rate, a.base_rate, a.ra6_rate, a.ra48_rate, a.env_code")
		.append(" from all_data a ")
		.append(" where a.timestamp >= ?")
		.append(whereClause)
		.append(" order by a.screen_name, a.timestamp with ur")
		.toString();

		PreparedStatement ps = con.prepareStatement(sql);

		final Timestamp ts = new Timestamp(timestamp - CHART_DATA_TIME_SPAN - 10 * 60 * 1000L); // ten minute offset
		ps.setTimestamp(1, ts);
		int paramIdx = 2;
		for (String user : userList) {
			ps.setString(paramIdx++, user);
		}

		ResultSet rs = ps.executeQuery();

		String prevUser = null;
		List<Number[]> data = null;
		while (rs.next()) {
			String user = rs.getString(1);

			// Relies on the ORDER BY screen_name so that each user's rows are contiguous; the
			// finished list is stored when the name changes.
			if (prevUser == null || !user.equals(prevUser)) {

				// Flush
				if (data != null) {
					chartMap.put(prevUser, data);
				}

				data = new ArrayList<Number[]>();
				prevUser = user;
			}

			long cTs = Math.round(rs.getTimestamp(2).getTime() / (double) TIME_STAMP_QUANTIZE_VALUE);
			BigDecimal dr = rs.getBigDecimal(3);
			BigDecimal br = rs.getBigDecimal(4);
			BigDecimal r6 = rs.getBigDecimal(5);
			BigDecimal r48 = rs.getBigDecimal(6);
			int envCode = rs.getInt(7);

			// Each point is [slot count, dose_rate, base_rate, ra6_rate, ra48_rate, env_code]. A
			// SQL NULL gives a null BigDecimal, while getInt gives 0.
			data.add(new Number[] {cTs, dr, br, r6, r48, envCode});
		}

		if (prevUser != null) { // Flush
			chartMap.put(prevUser, data);
		}

		rs.close();
		ps.close();
	}

	public static void buildMapData(Connection con,
			long timestamp, long[] xxyy, short meshDens, Map<String, Object> retMap, boolean mapOnly) throws SQLException {

		final long xx0, xx1, yy0, yy1;

		// A four-element array gives explicit inclusive bounds. Otherwise the whole mesh
		// 0..2^(meshDens+8)-1 is used; meshDens 2 gives 0..1023 on both axes.
		if (xxyy.length == 4) {
			xx0 = xxyy[0];
			xx1 = xxyy[1];
			yy0 = xxyy[2];
			yy1 = xxyy[3];
		} else {
			xx0 = 0;
			xx1 = Math.round(Math.pow(2.0, meshDens + 8)) - 1;
			yy0 = xx0;
			yy1 = xx1;
		}

		final Map<String, Object> mapMap = new HashMap<String, Object>();
		mapMap.put("validRange", new long[] {xx0, xx1, yy0, yy1});
		mapMap.put("mapOnly", mapOnly);

		// Nested as x, then y, then screen name, then the 12-element list; LinkedHashMaps keep the
		// query's sort order.
		final Map<Long, Map<Long, Map<String, List<Number>>>> mapData =
			new LinkedHashMap<Long, Map<Long, Map<String, List<Number>>>>();
		mapMap.put("data", mapData);

		retMap.put("mapData", mapMap);

		final String sql = "select a.x, a.y, a.screen_name, a.timestamp, a.env_code, a.ra48_rate, a.alert_flag"
				+ " from all_data a "
				+ " where x between ? and ? and y between ? and ? and " // 1 から 4
				+ " (a.timestamp between ? and ? or a.timestamp between ? and ? or a.timestamp between ? and ? or a.timestamp between ? and ?)" // 5 から 12
				+ " order by a.x, a.y, a.screen_name, a.timestamp"
				+ " with ur";

		PreparedStatement ps = con.prepareStatement(sql);
		ps.setLong(1, xx0);
		ps.setLong(2, xx1);
		ps.setLong(3, yy0);
		ps.setLong(4, yy1);

		// Integer division rounds the end down to a half-hour; the current window is [E-3h, E],
		// and the same 3-hour span is queried 1, 2 and 4 weeks earlier, with SQL BETWEEN including
		// both ends.
		final long tsCurrentE = timestamp / TIME_STAMP_QUANTIZE_VALUE * TIME_STAMP_QUANTIZE_VALUE; // Round
		final long tsCurrentS = tsCurrentE - MAP_DATA_TIME_WINDOW;

		final long tsPrev1wE = tsCurrentE - MAP_DATA_PREV_1W;
		final long tsPrev1wS = tsPrev1wE - MAP_DATA_TIME_WINDOW;

		final long tsPrev2wE = tsCurrentE - MAP_DATA_PREV_2W;
		final long tsPrev2wS = tsPrev2wE - MAP_DATA_TIME_WINDOW;

		final long tsPrev4wE = tsCurrentE - MAP_DATA_PREV_4W;
		final long tsPrev4wS = tsPrev4wE - MAP_DATA_TIME_WINDOW;

		ps.setTimestamp(5, new Timestamp(tsCurrentS));
		ps.setTimestamp(6, new Timestamp(tsCurrentE));
		ps.setTimestamp(7, new Timestamp(tsPrev1wS));
		ps.setTimestamp(8, new Timestamp(tsPrev1wE));
		ps.setTimestamp(9, new Timestamp(tsPrev2wS));
		ps.setTimestamp(10, new Timestamp(tsPrev2wE));
		ps.setTimestamp(11, new Timestamp(tsPrev4wS));
		ps.setTimestamp(12, new Timestamp(tsPrev4wE));


		ResultSet rs = ps.executeQuery();

		long prevX, prevY;
		// Long.MIN_VALUE and an empty name make sure the first row opens a new entry.
		prevX = prevY = Long.MIN_VALUE;
		String prevScreenName = "";
		List<Number> data = null;

		final long now = System.currentTimeMillis();

		while (rs.next()) {
			long x = rs.getLong(1);
			long y = rs.getLong(2);
			String screenName = rs.getString(3);

			if (x != prevX || y != prevY || ! prevScreenName.equals(screenName)) {
				// A fixed-size list of 12 nulls; set works on it, but add would throw.
				data = Arrays.asList(new Number[IDX_ALERT_SEVERITY + 1]);

				Map<Long, Map<String, List<Number>>> mapYData = mapData.get(x);
				if (mapYData == null) {
					mapYData = new LinkedHashMap<Long, Map<String, List<Number>>>();
					mapData.put(x, mapYData);
				}
				Map<String, List<Number>> mapSData = mapYData.get(y);
				if (mapSData == null) {
					mapSData = new LinkedHashMap<String, List<Number>>();
					mapYData.put(y, mapSData);
				}
				mapSData.put(screenName, data);

				prevX = x;
				prevY = y;
				prevScreenName = screenName;
			}

			final long ts = rs.getTimestamp(4).getTime();

			final int envCode = rs.getInt(5);
			final BigDecimal dr24 = rs.getBigDecimal(6);
			int alertFlag = rs.getInt(7);

			final long deltaTs = now - ts;
			// Severity is measured against the wall clock, not against timestamp; a reading more
			// than 3 hours old, or a flag with no category, gives 0.
			if (deltaTs <= MAP_DATA_TIME_WINDOW) {
				final Integer objAlertFlag = PGAlertInfo.ALERT_CAT_TYPE_MAP.get(alertFlag);
				if (objAlertFlag == null) {
					alertFlag = 0;
				} else {
					alertFlag = objAlertFlag;
				}
			} else {
				alertFlag = 0;
			}

			// Rows come in ascending time order, so the severity and env code end up as those of
			// the sensor's last row.
			data.set(IDX_ALERT_SEVERITY, alertFlag);

			data.set(IDX_ENV_CODE, envCode);

			// Each earlier window keeps its latest reading, because later rows overwrite it;
			// continue stops past rows from reaching the current-slot step.
			if (tsPrev4wS <= ts && ts <= tsPrev4wE) {
				data.set(IDX_ENV_4W_BEFORE, dr24);

				continue;
			}

			if (tsPrev2wS <= ts && ts <= tsPrev2wE) {
				data.set(IDX_ENV_2W_BEFORE, dr24);

				continue;
			}

			if (tsPrev1wS <= ts && ts <= tsPrev1wE) {
				data.set(IDX_ENV_1W_BEFORE, dr24);

				continue;
			}

			// Counts whole half-hours back from E; a reading 40 minutes before E gives 1 and goes
			// to IDX_30, and one exactly at E gives 0.
			int idx = (int) ((tsCurrentE - ts) / TIME_STAMP_QUANTIZE_VALUE); // 当日分

			switch (idx) {
				case 0:
					data.set(IDX_NOW, dr24);
					break;
				case 1:
					data.set(IDX_30, dr24);
					break;
				case 2:
					data.set(IDX_60, dr24);
					break;
				case 3:
					data.set(IDX_90, dr24);
					break;
				case 4:
					data.set(IDX_120, dr24);
					break;
				case 5:
					data.set(IDX_150, dr24);
					break;
				case 6:
					data.set(IDX_180, dr24);
					break;
			}
		}

		rs.close();
		ps.close();
	}
}
