/*
 * Serves location settings as JSON, but only to requests whose remote address equals the server's
 * local address; any other caller gets {"ERR":"ERR"}. execute makes that address check and writes
 * the JSON. doExecute picks a branch from the lower-cased "action" parameter and reads or changes
 * the location, zoom and condition held by the PGNetController singleton. The condition choices
 * come from PullDownManager, which loads code and description pairs from the database on the first
 * request and keeps them in the static pdMan from then on.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.RadidasSystemVersionConst;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.arnx.jsonic.JSON;

public class LocationServlet extends ServletBase {
	
	private static final long serialVersionUID = 1L;
	
	private static PullDownManager pdMan;
	
	/**
	 * Holds the code-to-description choices read from the ENV_CODE table. The map is read-only and
	 * keeps env_code order. It is empty when the data source lookup or the query fails.
	 */
	private static class PullDownManager {
		
		private final Map<Integer, String> map;
		
		private PullDownManager() {
			
			Map<Integer, String> _map = new LinkedHashMap<>();
			
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			
			try {
                Context ctx = new InitialContext();
				DataSource dc = (DataSource) ctx.lookup("jdbc/radidas");
				
				con = dc.getConnection();
				con.setAutoCommit(false);
				
				ps = con.prepareStatement(
						"SELECT env_code, description FROM ENV_CODE order by env_code");
				
				rs = ps.executeQuery();
				
				while (rs.next()) {
					_map.put(rs.getInt(1), rs.getString(2));
				}
				
			} catch (NamingException e) {
				// データソースが見つからない場合はプルダウン無し
			} catch (SQLException sqlEx) {
				sqlEx.printStackTrace();
			} finally {
				if (rs != null) {
					try {
						rs.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (ps != null) {
					try {
						ps.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
				if (con != null) {
					try {
						// The connection only reads, so its transaction is rolled back rather than
						// committed. Closing still runs if the rollback throws.
						con.rollback();
					} catch (SQLException e) {
						e.printStackTrace();
					} finally {
						try {
							con.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			map = Collections.unmodifiableMap(_map);
		}
		
		private Map<Integer, String> getPullDown() {
			return map;
		}
	}
	
	static {
		// Registers this application's version constants with the controller when the class loads,
		// before any request is served.
		final PGNetController controller = PGNetController.getInstance();
		controller.setSystemVersion(RadidasSystemVersionConst.SYSTEM_VERSION,
				RadidasSystemVersionConst.SYSTEM_VERSION_NUM, RadidasSystemVersionConst.REQUIRED_ENGINE_VERSION_NUM);
		pdMan = null;
	}
	
	/**
	 * コンストラクタ
	 */
	public LocationServlet() {
		super();
	}
	
	@Override
	protected Object execute(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		final Map<String, String[]> paramMap = req.getParameterMap();
		
		// The choices are built on the first request, not at class load, so later changes to
		// ENV_CODE are not seen until the class is loaded again.
		if (pdMan == null) {
			pdMan = new PullDownManager();
		}
		
		if (!req.getRemoteAddr().equals(req.getLocalAddr())) {
			
			resp.setContentType("text/json");
			
			PrintWriter pw = resp.getWriter();
			
			final Map<String, String> errRet = new HashMap<>();
			errRet.put("ERR", "ERR");
			
			pw.println(JSON.encode(errRet));
			
			pw.flush();
			pw.close();
			
			return null;
		}
		
		Object ret = doExecute(paramMap);
		
		resp.setContentType("text/json");
		
		PrintWriter pw = resp.getWriter();
		
		pw.println(JSON.encode(ret));
		
		pw.flush();
		pw.close();
		
		return null;
	}
	
	
	/**
	 * Builds the reply map. "z", the controller's current zoom, is in every reply except when no
	 * controller exists, so a missing or unknown action returns just {"z":...}.
	 */
	private Object doExecute(Map<String, String[]> paramMap) {
		
		Map<String, Object> ret = new HashMap<String, Object>();
		
		final PGNetController controller = PGNetController.getInstance();
		if (controller == null) {
			return ret;
		}
		
		ret.put("z", controller.getLocationZ());
		
		String action = getParam(paramMap, "action");
		if (action == null) {
			return ret;
		}
		// Lower-casing lets values such as "SetCondition" or "QUERY" match the branches below.
		action = action.toLowerCase();
		
		if ("query".equals(action)) {
			
			Map<Integer, String> cMap = pdMan.getPullDown();
			
			// "conditions" and the current "condition" are sent only when choices were loaded. x,
			// y and city follow only if a location is set.
			if ((cMap != null) && (!cMap.isEmpty())) {
				ret.put("conditions", cMap);
				ret.put("condition", controller.getCondition());
			}
			
			PGNetController.LocationInfo locInfo = controller.getLocation();
			if (locInfo == null) {
				return ret;
			}
			
			ret.put("x", locInfo.getX());
			ret.put("y", locInfo.getY());
			ret.put("city", locInfo.getLocation());
		} else if ("set".equals(action)) {
			
			String x = getParam(paramMap, "x");
			if (x == null) {
				return ret;
			}
			String y = getParam(paramMap, "y");
			if (y == null) {
				return ret;
			}
			String z = getParam(paramMap, "z");
			if (z == null) {
				return ret;
			}
			String city = getParam(paramMap, "city");
			if (city == null) {
				city = "";
			}
			
			int zoom = Integer.parseInt(z);
			
			// A set request is accepted only for the zoom the controller uses now. For example,
			// z=12 while getLocationZ() is 14 returns without storing anything.
			if (zoom != controller.getLocationZ()) {
				return ret;
			}
			
			controller.setLocation(Long.parseLong(x), Long.parseLong(y), city);
			
			// The stored location is read back, so the reply shows what the controller kept rather
			// than the raw parameters.
			PGNetController.LocationInfo locInfo = controller.getLocation();
			if (locInfo == null) {
				return ret;
			}
			
			ret.put("x", locInfo.getX());
			ret.put("y", locInfo.getY());
			ret.put("city", locInfo.getLocation());
			
		} else if ("clear".equals(action)) {
			
			controller.clearLocation();
			
		} else if ("setcondition".equals(action)) {
			String cc = getParam(paramMap, "condition");
			
			// A missing or non-numeric condition makes parseInt throw NumberFormatException. That
			// exception is dropped and the condition stays unchanged.
			try {
				int condition = Integer.parseInt(cc);
				
				controller.setCondition(condition);
			} catch (NumberFormatException e) {
				// comes here if condition parameter is invalid.
				
				// Do Nothing
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns the first value of a parameter, or null when the map, the name or the value array is
	 * missing or the array is empty. Extra values are ignored.
	 */
	private String getParam(Map<String, String[]> paramMap, String name) {
		if (paramMap == null) {
			return null;
		}
		
		if (name == null) {
			return null;
		}
		
		String[] values = paramMap.get(name);
		
		if (values == null) {
			return null;
		}
		
		if (values.length == 0) {
			return null;
		}
		
		return values[0];
	}
}
