/*
 * Tests of the session wrapping done by ACESessionFilter and ACESessionProxy. One test runs the
 * example server with a listener that inspects the wrapped session during a request; the other
 * creates many wrapped sessions on parallel threads and checks the shared sessionCache afterwards.
 */
package quararix.state.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import quararix.example.ExampleWebApp;
import quararix.example.ExampleWebAppTest;
import quararix.framework.IRequestListener;
import quararix.state.StateModule;

public class ACESessionFilterTest {
	@Test
	public void sessionAttributesStayInTheFilterStoreWhileItRuns() throws Exception {
		final List<Object> seen = new ArrayList<Object>();
		final HttpServletRequest[] wrapped = new HttpServletRequest[1];
		IRequestListener listener = new IRequestListener() {
			public void doStartRequest(Object request) {
				wrapped[0] = (HttpServletRequest) request;
				HttpSession session = wrapped[0].getSession();
				// getOriginalObject exposes the container's own session behind the wrapper.
				HttpSession container = (HttpSession) ((IACESessionFlag) session).getOriginalObject();
				session.setAttribute("key", "store");
				seen.add(session.getAttribute("key"));
				seen.add(container.getAttribute("key"));
				seen.add(container.getAttribute("state"));
				container.setAttribute("key", "container");
				session.removeAttribute("key");
				seen.add(session.getAttribute("key"));
				seen.add(container.getAttribute("key"));
			}

			public void doEndRequest(Object request) {
			}
		};
		Server server = ExampleWebApp.start(0);
		StateModule.getInstance().registerRequestListener(listener);
		try {
			String[] cookie = new String[1];
			ExampleWebAppTest.get(server, "system=crm", cookie, null);
			// The expected list means: a value set through the wrapper is readable there but not
			// in the container session, the container holds no state attribute, and removing
			// through the wrapper also clears a value the container set.
			assertEquals(Arrays.asList("store", null, null, null, null), seen);

			HttpSession session = wrapped[0].getSession();
			// After the request has finished, the test expects both the request flag and the
			// session flag to read false.
			assertFalse(((IACESessionFlag) wrapped[0]).getSessionFilterFlag());
			assertFalse(((IACESessionFlag) session).getSessionFilterFlag());
			assertNull(session.getAttribute("state"));
			// The session keeps an entry in sessionCache until logout removes it.
			assertTrue(ACESessionProxy.sessionCache.containsKey(session.getId()));

			ExampleWebAppTest.get(server, "logout=1", cookie, null);
			assertFalse(ACESessionProxy.sessionCache.containsKey(session.getId()));
		} finally {
			StateModule.getInstance().getAttachedListeners().remove(listener);
			server.stop();
		}

		// An already wrapped request given to a new filter reaches the chain as the very same
		// object.
		final ServletRequest[] passed = new ServletRequest[1];
		new ACESessionFilter().doFilter(wrapped[0], null, new FilterChain() {
			public void doFilter(ServletRequest request, ServletResponse response) {
				passed[0] = request;
			}
		});
		assertSame(wrapped[0], passed[0]);
	}

	@Test
	public void concurrentSessionsKeepTheirAttributes() throws Exception {
		Thread[] threads = new Thread[8];
		// Eight threads each wrap 5000 sessions with distinct ids such as 3-17, all writing to the
		// shared sessionCache at once.
		for (int t = 0; t < threads.length; t++) {
			final String prefix = t + "-";
			threads[t] = new Thread() {
				public void run() {
					for (int i = 0; i < 5000; i++) {
						final String id = prefix + i;
						// Every call on this proxy session returns id, so getId gives each wrapper
						// a distinct cache key.
						HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
						        new Class[] { HttpSession.class }, new InvocationHandler() {
							        public Object invoke(Object proxy, Method method, Object[] args) {
								        return id;
							        }
						        });
						HttpSession wrapped = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
						        new Class[] { HttpSession.class, IACESessionFlag.class }, new ACESessionProxy(session));
						wrapped.setAttribute("id", id);
					}
				}
			};
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		int lost = 0;
		for (int t = 0; t < threads.length; t++) {
			for (int i = 0; i < 5000; i++) {
				// remove both checks and empties each entry; a missing map or one without the id
				// attribute counts as lost.
				Map<String, Object> map = ACESessionProxy.sessionCache.remove(t + "-" + i);
				if (map == null || !map.containsKey("id")) {
					lost++;
				}
			}
		}
		assertEquals(0, lost);
	}
}
