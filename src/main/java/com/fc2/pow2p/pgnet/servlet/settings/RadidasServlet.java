/*
 * Serves a JSONP response built from request parameters, a JNDI data source and state read from
 * the shared PGNetController. Parameters are matched case-insensitively into flags, a four-value
 * coordinate array and a chart user list. Then a connection from "jdbc/radidas" is opened with
 * auto-commit off, config data is added unless maponly is set, and RadidasDataUtil.doExecute fills
 * the same result map. Afterwards the connection is rolled back and closed, and the map is written
 * as JSON wrapped in the callback name.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import net.arnx.jsonic.JSON;

public class RadidasServlet extends ServletBase {
	private static final long serialVersionUID = 1L;
	
	private static final PGNetController controller = PGNetController.getInstance();

	@Override
	protected Object execute(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		long timestamp = new Date().getTime();
		boolean map = false;
		boolean alert = false;
		boolean chart = false;
		boolean info = true;
		List<String> chartUser = null;
		long[] xxyy = null;
		String callback = "callback";
		
		// Keys are lowercased, so "TimeStamp" and "timestamp" both match. If two keys differ only
		// in case, whichever comes later in the map's iteration wins. A value that fails
		// Long.parseLong throws NumberFormatException out of execute.
		Map<String, String[]> paramMap = req.getParameterMap();
		boolean mapOnly = false;
		for(String key : paramMap.keySet()){
			final String nKey = key.toLowerCase();
			final String[] vals = paramMap.get(key);
			if("callback".equals(nKey)){
				// only accept a plain JavaScript identifier as JSONP callback name
				if(vals[0] != null && vals[0].matches("[A-Za-z_$][\\w$.]*")){
					callback = vals[0];
				}
			}else if("timestamp".equals(nKey)){
				timestamp = Long.parseLong(vals[0]);
			}else if("map".equals(nKey)){
				map = Boolean.parseBoolean(vals[0]);
			}else if("map[]".equals(nKey)){
				// Exactly four values are required: map[]=1&map[]=2&map[]=3&map[]=4 gives
				// {1,2,3,4}. Any other count is ignored and leaves xxyy null.
				if(vals.length == 4){
					xxyy = new long[4];
					for(int i=0;i<4;i++){
						xxyy[i] = Long.parseLong(vals[i]);
					}
				}
			}else if("chart".equals(nKey)){
				chart = Boolean.parseBoolean(vals[0]);
			}else if("alert".equals(nKey)){
				alert = Boolean.parseBoolean(vals[0]);
			}else if("info".equals(nKey)){
				info = Boolean.parseBoolean(vals[0]);
			}else if("chart[]".equals(nKey)){
				chartUser = Arrays.asList(vals);
			}else if("maponly".equals(nKey)){
				mapOnly = Boolean.parseBoolean(vals[0]);
			}
		}
		// chart=true without chart[] passes an empty list rather than null; with chart false and
		// no chart[], null is passed on.
		if(chart && chartUser == null){
			chartUser = Collections.<String>emptyList();
		}
		// Likewise, map=true without a valid map[] gives an empty array, while map=false keeps
		// null.
		if(map && xxyy == null){
			xxyy = new long[0];
		}
		
		Connection con = null;
		Map<String, Object> retMap = new HashMap<String, Object>();
		try {
			Context ctx = new InitialContext();
			DataSource dc = (DataSource) ctx.lookup("jdbc/radidas");
			con = dc.getConnection();
			con.setAutoCommit(false);
			
			// Local mode holds when client and server addresses are equal, e.g. both 127.0.0.1.
			boolean localMode = req.getLocalAddr().equals(req.getRemoteAddr());
			boolean mirror = false;
			
			Integer condition = null;
			String conditionName = null;
			String screenName = null;
			Long x = null, y = null;
			if(controller != null){
				screenName = controller.getLoginScreenName();
				
				condition = controller.getCondition();
				conditionName = controller.getConditionName();
				
				final PGNetController.LocationInfo locInfo = controller.getLocation();
				if(locInfo != null){
					x = locInfo.getX();
					y = locInfo.getY();
				}
			}
			
			final short meshDens = (short)controller.getLocationZ();
			
			if(!mapOnly){
				RadidasDataUtil.buildConfigData(localMode, mirror, condition, conditionName, screenName, x, y, meshDens, retMap, controller);
			}
			
			RadidasDataUtil.doExecute(con, xxyy, alert, chartUser, timestamp, retMap, mapOnly, meshDens, info);
		} catch (NamingException e) {
			e.printStackTrace();
		}catch(SQLException e){
			e.printStackTrace();
		} finally {
			if(con != null){
				try {
					// Rolling back before close discards any work left uncommitted on this
					// connection.
					con.rollback();
				} catch (SQLException e2) {
					e2.printStackTrace();
				}finally{
					try {
						con.close();
					} catch (SQLException e3) {
						e3.printStackTrace();
					}
				}
			}
		}

		resp.setContentType("text/javascript");
		// The encoding is set to UTF-8 here instead of relying on the container default.
		final PrintWriter pw = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
		pw.print(callback);
		pw.print("(");
		final String result = JSON.encode(retMap);
		pw.print(result);
		pw.println(");");
		pw.flush();
		pw.close();
		resp.flushBuffer();
		return null;
	}
	
}
