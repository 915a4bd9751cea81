/*
 * Unit tests of StateModule behavior outside any HTTP request.
 */
package quararix.state;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

import quararix.QuararixException;

public class StateModuleTest {
	private final StateModule module = StateModule.getInstance();

	@Test
	public void withoutSessionOnThreadSessionIsInvalid() {
		// On a thread with no bound session both calls throw, and the message is the error code
		// name SESSION_INVALID.
		try {
			module.getCurrentUser();
			fail();
		} catch (QuararixException e) {
			assertEquals("SESSION_INVALID", e.getMessage());
		}
		try {
			module.getSessionAttribute("name");
			fail();
		} catch (QuararixException e) {
			assertEquals("SESSION_INVALID", e.getMessage());
		}
	}

	@Test
	public void threadAttributesStayOnTheirThread() throws Exception {
		module.setThreadAttribute("key", "main");
		// seen starts as "unset", so a null afterwards proves the other thread ran and found
		// nothing under the key.
		final Object[] seen = { "unset" };
		Thread other = new Thread() {
			public void run() {
				seen[0] = module.getThreadAttribute("key");
			}
		};
		other.start();
		other.join();
		assertNull(seen[0]);
		assertEquals("main", module.getThreadAttribute("key"));
	}
}
