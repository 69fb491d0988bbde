/*
 * Exercises DEXT5GZipHandler.Process against a mock servlet context rooted in a temporary folder,
 * covering plain and gzip responses, the on-disk cache under handler/cache, and the fallback that
 * fetches a script from the referring site. Every request goes through get, which builds a GET for
 * /handler/gzip.jsp with name/value parameters and optional Accept-Encoding and Referer headers.
 * startSite runs a local HttpServer that records the last raw request path in sitePath, answers
 * with the status held in siteStatus, and registers its host:port as the refererHosts init
 * parameter, and tearDown stops it.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

import com.sun.net.httpserver.HttpServer;

public class DEXT5GZipHandlerTest {
	/**
	 * The non-ASCII characters show whether the body is written as UTF-8.
	 */
	private static final String TEXT = "var msg = \"héllo 문서\";\n";
	private static final String REMOTE = "var remote = \"원격\";\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;
	private MockServletContext application;
	private HttpServer site;
	private String sitePath;
	/**
	 * Read by the server's handler on each request, so a test can switch it between fetches to
	 * make one fail.
	 */
	private int siteStatus = 200;
	/**
	 * Passed to each new handler in get, so setting it affects only later calls.
	 */
	private boolean debug = false;

	@Before
	public void setUp() throws Exception {
		root = folder.getRoot();
		new File(root, "handler/cache").mkdirs();
		write("js/editor.js", TEXT);
		// The file-system resource loader lets the mock context resolve paths to real files under
		// the temporary root.
		application = new MockServletContext("file:" + root.getAbsolutePath(), new FileSystemResourceLoader());
	}

	@After
	public void tearDown() {
		if (site != null) site.stop(0);
	}

	@Test
	public void plainSendsBomAndTextWithContentLength() throws Exception {
		// Relative paths resolve against the request's folder, /handler, so ../js/editor.js names
		// root/js/editor.js.
		MockHttpServletResponse response = get(null, null, "path", "../js/editor.js");
		byte[] body = response.getContentAsByteArray();
		// Without gzip in Accept-Encoding, the body is the UTF-8 byte order mark followed by the
		// file text.
		assertEquals("\uFEFF" + TEXT, new String(body, StandardCharsets.UTF_8));
		assertEquals(Integer.toString(body.length), response.getHeader("Content-Length"));
	}

	@Test
	public void gzipCompressesAndNamesTheEncoding() throws Exception {
		// A header listing several encodings still selects gzip, and the response echoes the token
		// the client sent, as the x-gzip check shows.
		MockHttpServletResponse response = get("gzip, deflate", null, "path", "../js/editor.js");
		assertEquals("gzip", response.getHeader("Content-Encoding"));
		assertEquals(TEXT, gunzip(response));
		assertEquals("x-gzip", get("x-gzip", null, "path", "../js/editor.js").getHeader("Content-Encoding"));
	}

	@Test
	public void cacheServesTheStoredGzipAfterTheSourceChanges() throws Exception {
		// The cache name joins a fixed stem, the encoding and ver, so ver 7 gives
		// editor_core.gzip-7.gz.
		assertEquals(TEXT, gunzip(get("gzip", null, "path", "../js/editor.js", "useCache", "true", "ver", "7")));
		assertTrue(new File(root, "handler/cache/editor_core.gzip-7.gz").exists());
		get("gzip", null, "path", "../js/editor.js", "useCache", "true", "ver", "2026/12/18");
		// Slashes in ver are removed when the cache file is named.
		assertTrue(new File(root, "handler/cache/editor_core.gzip-20261218.gz").exists());
		write("js/editor.js", "changed");
		// The source has changed, yet the same ver still returns the old text, so the stored file
		// is served without rereading the source.
		assertEquals(TEXT, gunzip(get("gzip", null, "path", "../js/editor.js", "useCache", "true", "ver", "7")));
	}

	@Test
	public void refererFallbackFetchesKeepsAndSendsTheFile() throws Exception {
		// The folder holds a space, raw non-ASCII text and an already escaped sequence, which show
		// how each is sent on.
		String referer = startSite() + "/my site/문%EB%AC%B8/sample/page.html";
		MockHttpServletResponse response = get(null, referer, "path", "../js/remote.js", "ver", "5");
		// The referer folder /my site/…/sample/ plus ../js/remote.js gives /my
		// site/…/js/remote.js, with the space and raw bytes percent-encoded and the existing
		// escape kept.
		assertEquals("/my%20site/%EB%AC%B8%EB%AC%B8/js/remote.js", sitePath);
		// The kept copy has no byte order mark; the plain response adds one.
		assertEquals(REMOTE, new String(Files.readAllBytes(new File(root, "handler/cache/editor_core-5.js").toPath()), StandardCharsets.UTF_8));
		assertEquals("\uFEFF" + REMOTE, new String(response.getContentAsByteArray(), StandardCharsets.UTF_8));
	}

	@Test
	public void failedFetchIsNotKeptAndIsTriedAgain() throws Exception {
		String referer = startSite() + "/app/sample/page.html";
		String[] encodings = { null, "gzip" };
		for (int i = 0; i < encodings.length; i++) {
			siteStatus = 404;
			try {
				get(encodings[i], referer, "path", "../js/remote.js", "ver", "" + i);
				fail();
			} catch (Exception e) {
				// After a 404, Process throws and leaves no cache file for that ver, so the retry
				// with status 200 fetches again.
				assertFalse(new File(root, "handler/cache/editor_core-" + i + ".js").exists());
			}
			siteStatus = 200;
			MockHttpServletResponse response = get(encodings[i], referer, "path", "../js/remote.js", "ver", "" + i);
			// endsWith is used because the plain body starts with the byte order mark.
			assertTrue((i == 0 ? new String(response.getContentAsByteArray(), StandardCharsets.UTF_8) : gunzip(response)).endsWith(REMOTE));
		}
	}

	@Test
	public void otherSitesAreNotFetched() throws Exception {
		// Writing localhost makes the referer host differ from refererHosts, so no request reaches
		// the server and sitePath stays null.
		String referer = startSite().replace("127.0.0.1", "localhost") + "/app/sample/page.html";
		String[] encodings = { null, "gzip" };
		for (int i = 0; i < encodings.length; i++) {
			try {
				get(encodings[i], referer, "path", "../js/remote.js", "ver", "" + i);
				fail();
			} catch (Exception e) {
				assertNull(sitePath);
			}
		}
	}

	@Test
	public void webInfIsNotReadFromDisk() throws Exception {
		write("WEB-INF/secret.js", "secret");
		MockHttpServletResponse response = get("gzip", startSite() + "/app/sample/page.html", "path", "../WEB-INF/secret.js", "ver", "6");
		// The WEB-INF file exists on disk, but the script is requested from the referring site
		// instead.
		assertEquals("/app/WEB-INF/secret.js", sitePath);
		assertEquals(REMOTE, gunzip(response));
	}

	@Test
	public void pathIsFilteredAndTakenFromThePagesFolder() throws Exception {
		write("handler/local.js", TEXT);
		// The space, angle brackets and quote are removed, leaving ./local.js, which resolves
		// inside the handler folder.
		assertEquals(TEXT, gunzip(get("gzip", null, "path", "./lo cal<>'.js")));
	}

	@Test
	public void debugModePrintsTheStepsOnlyWhenSet() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			get("gzip", null, "path", "../js/editor.js");
			assertEquals("", printed.toString("UTF-8"));
			debug = true;
			get("gzip", null, "path", "../js/editor.js");
		} finally {
			// Restored in finally so a failing assertion cannot leave later tests printing into
			// the buffer.
			System.setOut(out);
		}
		assertTrue(printed.toString("UTF-8").contains("physicalPath exists."));
	}

	private MockHttpServletResponse get(String acceptEncoding, String referer, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest(application, "GET", "/handler/gzip.jsp");
		request.setServletPath("/handler/gzip.jsp");
		// Parameters come as name/value pairs, so an odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < params.length; i += 2) request.addParameter(params[i], params[i + 1]);
		if (acceptEncoding != null) request.addHeader("Accept-Encoding", acceptEncoding);
		if (referer != null) request.addHeader("Referer", referer);
		MockHttpServletResponse response = new MockHttpServletResponse();
		DEXT5GZipHandler handler = new DEXT5GZipHandler();
		handler.SetDebugMode(debug);
		handler.Process(request, response, application);
		return response;
	}

	private String startSite() throws Exception {
		site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			sitePath = exchange.getRequestURI().getRawPath();
			byte[] body = REMOTE.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(siteStatus, body.length);
			OutputStream os = exchange.getResponseBody();
			os.write(body);
			os.close();
		});
		site.start();
		application.addInitParameter("refererHosts", "127.0.0.1:" + site.getAddress().getPort());
		return "http://127.0.0.1:" + site.getAddress().getPort();
	}

	private void write(String name, String text) throws Exception {
		File file = new File(root, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Reads the whole gzip body back as UTF-8 text for comparison.
	 */
	private static String gunzip(MockHttpServletResponse response) throws Exception {
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.getContentAsByteArray()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
