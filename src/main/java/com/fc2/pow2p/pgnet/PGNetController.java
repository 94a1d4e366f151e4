package com.fc2.pow2p.pgnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Holds the application's state: the sensor's location and condition, and the signed-in user.
 */
public class PGNetController {
	
	/**
	 * State of the server as the display pages show it.
	 */
	public enum ServerStatusCode {
		/** the sign-in has not completed */
		NOT_AUTHORIZED,
		/** the sign-in has completed */
		AUTHORIZED,
		/** mirror mode: shown to guests */
		GUEST_MODE
	}
	
	/**
	 * A location: mesh x and y at the controller's zoom level, and the city.
	 */
	public static class LocationInfo {
		private final long x;
		private final long y;
		private final String location;
		
		private LocationInfo(long x, long y, String location) {
			this.x = x;
			this.y = y;
			this.location = location;
		}
		
		public long getX() {
			return x;
		}
		public long getY() {
			return y;
		}
		public String getLocation() {
			return location;
		}
	}
	
	/** zoom level at which locations are kept: CoordinateConverter's default */
	private static final int LOCATION_Z = 8;
	
	/** system property naming the sign-in service's access-token URL */
	public static final String ACCESS_TOKEN_URL_PROPERTY = "radidas.oauth.accessTokenUrl";
	private static final String DEFAULT_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	
	private static final PGNetController INSTANCE = new PGNetController();
	
	private String systemVersion;
	private long systemVersionNum;
	private long requiredEngineVersionNum;
	
	private volatile LocationInfo location;
	private Integer condition;
	private String conditionName;
	private volatile String loginScreenName;
	
	private PGNetController() {
	}
	
	public static PGNetController getInstance() {
		return INSTANCE;
	}
	
	public synchronized void setSystemVersion(String version, long versionNum, long requiredEngineVersionNum) {
		this.systemVersion = version;
		this.systemVersionNum = versionNum;
		this.requiredEngineVersionNum = requiredEngineVersionNum;
	}
	
	public int getLocationZ() {
		return LOCATION_Z;
	}
	
	public void setLocation(long x, long y, String city) {
		location = new LocationInfo(x, y, city);
	}
	
	/**
	 * @return the location, or null when none is set
	 */
	public LocationInfo getLocation() {
		return location;
	}
	
	public void clearLocation() {
		location = null;
	}
	
	/**
	 * Keeps the condition code and looks its description up in ENV_CODE. The name is null when
	 * the code has no row or the lookup fails.
	 */
	public void setCondition(int condition) {
		String name = null;
		try {
			final DataSource ds = (DataSource) new InitialContext().lookup("jdbc/radidas");
			try (Connection con = ds.getConnection();
					PreparedStatement ps = con.prepareStatement("SELECT description FROM ENV_CODE WHERE env_code = ?")) {
				ps.setInt(1, condition);
				try (ResultSet rs = ps.executeQuery()) {
					if (rs.next()) {
						name = rs.getString(1);
					}
				}
			}
		} catch (NamingException | SQLException e) {
			PGLog.error("condition lookup failed", e);
		}
		synchronized (this) {
			this.condition = condition;
			this.conditionName = name;
		}
	}
	
	/**
	 * @return the condition code, or null until one is set
	 */
	public synchronized Integer getCondition() {
		return condition;
	}
	
	public synchronized String getConditionName() {
		return conditionName;
	}
	
	/**
	 * @return the screen name of the completed sign-in, or null before it
	 */
	public String getLoginScreenName() {
		return loginScreenName;
	}
	
	public ServerStatusCode getServerStatusCode() {
		return loginScreenName == null ? ServerStatusCode.NOT_AUTHORIZED : ServerStatusCode.AUTHORIZED;
	}
	
	/**
	 * Completes the sign-in's access-token step: sends the token and the verifier to the sign-in
	 * service and keeps the screen name that it answers. A refused exchange leaves the earlier
	 * sign-in as it was.
	 */
	public void oauthTokenRecieved(String oauthToken, String oauthVerifier) {
		final String url = System.getProperty(ACCESS_TOKEN_URL_PROPERTY, DEFAULT_ACCESS_TOKEN_URL);
		try {
			final HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			final String body = "oauth_token=" + encode(oauthToken) + "&oauth_verifier=" + encode(oauthVerifier);
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			
			final Map<String, String> answer = new HashMap<>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					for (String pair : line.split("&")) {
						final int idx = pair.indexOf('=');
						if (idx > 0) {
							answer.put(pair.substring(0, idx), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
						}
					}
				}
			}
			
			final String screenName = answer.get("screen_name");
			if (screenName == null || screenName.isEmpty()) {
				throw new IOException("the access-token answer has no screen_name");
			}
			loginScreenName = screenName;
		} catch (IOException e) {
			PGLog.error("OAuth access-token exchange failed", e);
		}
	}
	
	private static String encode(String value) throws UnsupportedEncodingException {
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
