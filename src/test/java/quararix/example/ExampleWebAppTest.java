/*
 * Integration tests that drive the example application over HTTP. One Jetty server on a free port
 * is shared by all tests in this class; the helper get sends a request, carries the session cookie
 * between calls and returns the body or the status code.
 */
package quararix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import quararix.framework.IRequestListener;
import quararix.repository.IDAOModule;
import quararix.state.StateModule;

public class ExampleWebAppTest {
	private static Server server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server pick a free port; get reads the actual port back from the server
		// URI.
		server = ExampleWebApp.start(0);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
	}

	/**
	 * 发送GET请求, cookie[0]保存会话Cookie
	 *
	 * @return 返回响应状态和内容
	 */
	public static String get(Server server, String query, String[] cookie, String forwardedFor) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + server.getURI().getPort()
		        + "/?" + query).openConnection();
		if (cookie[0] != null) {
			connection.setRequestProperty("Cookie", cookie[0]);
		}
		if (forwardedFor != null) {
			connection.setRequestProperty("X-Forwarded-For", forwardedFor);
		}
		int status = connection.getResponseCode();
		if (connection.getHeaderField("Set-Cookie") != null) {
			// Only the name=value part before the first semicolon is kept, e.g.
			// JSESSIONID=abc;Path=/ becomes JSESSIONID=abc, and it is sent back on the next call.
			cookie[0] = connection.getHeaderField("Set-Cookie").split(";")[0];
		}
		if (status != 200) {
			// A non-200 response returns just the code, e.g. "500", so tests can assert on it.
			return String.valueOf(status);
		}
		// The \A delimiter makes next() return the whole body as one token.
		return new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	private static String get(String query, String[] cookie) throws IOException {
		return get(server, query, cookie, null);
	}

	@Test
	public void stateLastsForTheSessionUntilLogout() throws Exception {
		String[] cookie = new String[1];
		String empty = "user=null\ndept=null\nsystem=null\naddr=127.0.0.1\n";
		String alice = "user=alice\ndept=D01\nsystem=crm\naddr=127.0.0.1\n";
		assertEquals(alice, get("user=alice&dept=D01&system=crm", cookie));
		assertEquals(alice, get("", cookie));
		// A fresh cookie holder starts a new session, which sees none of alice's state.
		assertEquals(empty, get("", new String[1]));
		assertEquals("logged out\n", get("logout=1", cookie));
		// After logout the old cookie no longer reaches alice's state.
		assertEquals(empty, get("", cookie));
	}

	@Test
	public void remoteAddrPrefersForwardedFor() throws Exception {
		assertEquals("user=null\ndept=null\nsystem=null\naddr=203.0.113.7\n",
		        get(server, "", new String[1], "203.0.113.7"));
	}

	@Test
	public void eachRequestIsOneUnitOfWork() throws Exception {
		final List<String> steps = new ArrayList<String>();
		final boolean[] commitFails = { false };
		IRequestListener listener = new IRequestListener() {
			public void doStartRequest(Object request) {
				steps.add("listener start");
			}

			public void doEndRequest(Object request) {
				steps.add("listener end");
			}
		};
		StateModule module = StateModule.getInstance();
		// Saved and restored in finally because the module is a singleton shared with the other
		// tests.
		IDAOModule example = module.getDaoModule();
		module.registerRequestListener(listener);
		module.setDaoModule(new IDAOModule() {
			public void doStart() {
				steps.add("start");
			}

			public void doCommit() {
				steps.add("commit");
				if (commitFails[0]) {
					throw new IllegalStateException("commit failed");
				}
			}

			public void doRollback() {
				steps.add("rollback");
			}
		});
		try {
			get("", new String[1]);
			// The test expects exactly this order of steps for one successful request.
			assertEquals(Arrays.asList("listener start", "start", "listener end", "commit", "rollback"), steps);
			module.setThreadAttribute("user", "alice");
			// Ending a request with a null request still clears attributes set on this thread.
			module.doEndRequest(null);
			assertNull(module.getThreadAttribute("user"));
			steps.clear();
			commitFails[0] = true;
			// A failing commit makes the request answer 500, yet the step order stays the same, so
			// rollback still runs.
			assertEquals("500", get("", new String[1]));
			assertEquals(Arrays.asList("listener start", "start", "listener end", "commit", "rollback"), steps);
		} finally {
			module.getAttachedListeners().remove(listener);
			module.setDaoModule(example);
		}
	}
}
