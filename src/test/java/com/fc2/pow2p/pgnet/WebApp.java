/*
 * Starts the webapp once per JVM for the servlet tests and gives them raw HTTP access to it. start
 * creates the schema, configures Jetty with JNDI support so the DataSource that PGNetController
 * looks up is bound, and records the port that request then connects to. sql and database let
 * tests seed and inspect the same database that the servlets read. request binds the client end to
 * a chosen loopback address so tests can act as a local or remote client; upload and together
 * build on it.
 */
package com.fc2.pow2p.pgnet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.derby.tools.ij;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp as web.xml and jetty-env.xml join it, in embedded Jetty on 127.0.0.1, against the
 * in-memory Derby database that surefire names in radidas.db, with the shipped schema applied.
 */
public final class WebApp {

	/**
	 * The address the server listens on and that tests use as the local client.
	 */
	public static final String LOCAL = "127.0.0.1";
	/**
	 * A second loopback address, used as the client's own address so the server sees a request
	 * that is not from LOCAL.
	 */
	public static final String REMOTE = "127.0.0.2";

	/**
	 * Zero until start has finished; start uses it to run only once.
	 */
	private static int port;

	/** a raw HTTP answer */
	public static final class Response {
		public final int status;
		public final String headers;
		public final byte[] body;

		Response(int status, String headers, byte[] body) {
			this.status = status;
			this.headers = headers;
			this.body = body;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	private WebApp() {
	}

	public static synchronized void start() throws Exception {
		if (port != 0) {
			return;
		}
		// The shipped schema runs through Derby's ij tool; its console output is discarded.
		try (Connection con = database(); InputStream schema = WebApp.class.getResourceAsStream("/radidas.sql")) {
			ij.runScript(con, schema, "UTF-8", new ByteArrayOutputStream(), "UTF-8");
		}
		final Server server = new Server();
		final ServerConnector connector = new ServerConnector(server);
		connector.setHost(LOCAL);
		server.addConnector(connector);
		// Env and Plus configurations bind the JNDI entries of jetty-env.xml; annotation scanning
		// must come before JettyWebXmlConfiguration so annotated servlets are registered.
		final Configuration.ClassList classes = Configuration.ClassList.setServerDefault(server);
		classes.addAfter("org.eclipse.jetty.webapp.FragmentConfiguration",
						"org.eclipse.jetty.plus.webapp.EnvConfiguration", "org.eclipse.jetty.plus.webapp.PlusConfiguration");
		classes.addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
						"org.eclipse.jetty.annotations.AnnotationConfiguration");
		final WebAppContext context = new WebAppContext();
		context.setContextPath("/");
		// Test resources such as islocal.jsp sit beside the real webapp, both served from the
		// context root.
		context.setBaseResource(new ResourceCollection(new String[] {"src/main/webapp", "src/test/webapp"}));
		// Makes Jetty scan the apache-jsp jar on the container classpath so JSP support is found.
		context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*apache-jsp[^/]*\\.jar$");
		server.setHandler(context);
		server.start();
		// No port was set on the connector, so it took a free one; the real number is read back
		// here.
		port = connector.getLocalPort();
	}

	public static Connection database() throws SQLException {
		// create=true makes the first call create the database; every call opens a new connection.
		return DriverManager.getConnection("jdbc:derby:" + System.getProperty("radidas.db") + ";create=true");
	}

	/**
	 * Runs one update with the values bound by position, starting at parameter 1.
	 */
	public static void sql(String sql, Object... values) throws SQLException {
		try (Connection con = database(); PreparedStatement ps = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	public static Response get(String from, String pathAndQuery) throws IOException {
		return request(from, "GET", pathAndQuery, null, null);
	}

	/** Sends one HTTP/1.0 request from the given loopback address and reads the whole answer. */
	public static Response request(String from, String method, String path, String contentType, byte[] body)
			throws IOException {
		// HTTP/1.0 makes the server close the connection after the answer, so reading to end of
		// stream yields exactly one whole response.
		try (Socket socket = new Socket()) {
			socket.bind(new InetSocketAddress(from, 0));
			socket.connect(new InetSocketAddress(LOCAL, port));
			final StringBuilder head = new StringBuilder(method).append(' ').append(path).append(" HTTP/1.0\r\n");
			if (body != null) {
				head.append("Content-Type: ").append(contentType).append("\r\nContent-Length: ").append(body.length).append("\r\n");
			}
			final OutputStream out = socket.getOutputStream();
			// Headers end with the blank line; Content-Length is sent only when there is a body.
			out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
			if (body != null) {
				out.write(body);
			}
			out.flush();
			final ByteArrayOutputStream all = new ByteArrayOutputStream();
			final byte[] buf = new byte[8192];
			for (int n = socket.getInputStream().read(buf); n >= 0; n = socket.getInputStream().read(buf)) {
				all.write(buf, 0, n);
			}
			final byte[] bytes = all.toByteArray();
			// ISO-8859-1 maps each byte to one char, so the header end found in the string is also
			// the byte offset into the body.
			final String raw = new String(bytes, StandardCharsets.ISO_8859_1);
			final int split = raw.indexOf("\r\n\r\n");
			final byte[] content = new byte[bytes.length - split - 4];
			System.arraycopy(bytes, split + 4, content, 0, content.length);
			// Characters 9 to 12 of a status line such as "HTTP/1.1 200 OK" are the code, here
			// 200; the headers keep no trailing blank line.
			return new Response(Integer.parseInt(raw.substring(9, 12)), raw.substring(0, split), content);
		}
	}

	/** Runs the tasks at the same time, each in its own thread, and fails as the first that fails. */
	@SafeVarargs
	public static void together(Callable<Object>... tasks) throws Exception {
		// One thread per task, so all tasks start at once.
		final ExecutorService pool = Executors.newFixedThreadPool(tasks.length);
		try {
			// invokeAll waits for every task; get then rethrows failures in task order, wrapped in
			// ExecutionException.
			for (Future<Object> done : pool.invokeAll(Arrays.asList(tasks))) {
				done.get();
			}
		} finally {
			pool.shutdown();
		}
	}

	/** A multipart/form-data body: the form fields as name, value pairs, then one file. */
	public static Response upload(String fileName, byte[] content, String... fields) throws IOException {
		final String boundary = "----radidas-test-boundary";
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		// Fields come as name, value pairs, so an odd count runs off the array.
		for (int i = 0; i < fields.length; i += 2) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n"
					+ fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		// A null fileName sends the form fields alone, with no file part.
		if (fileName != null) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"fileToUpload\"; filename=\""
					+ fileName + "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			body.write(content);
			body.write("\r\n".getBytes(StandardCharsets.UTF_8));
		}
		// The closing boundary ends the multipart body.
		body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return request(LOCAL, "POST", "/PgLevelAnalyzingServlet", "multipart/form-data; boundary=" + boundary,
				body.toByteArray());
	}
}
