package quararix.state.ace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Dynamic proxy handler for an HttpSession that, while its flag is true, keeps attributes in a
 * static in-memory map keyed by session id instead of in the container session. getAttribute,
 * setAttribute and getAttributeNames use that map. removeAttribute removes from both the map and
 * the session, and invalidate drops the map entry before invalidating. All other calls go to the
 * real session by reflection.
 */
public class ACESessionProxy implements InvocationHandler {
	/**
	 * Shared by all proxies and threads, so requests for the same session id see the same map; an
	 * entry is removed only by invalidate through a proxy.
	 */
	static Map<String, Map<String, Object>> sessionCache = Collections
	        .synchronizedMap(new HashMap<String, Map<String, Object>>());
	HttpSession session;

	/**
	 * Starts true, so attribute calls use the cache until setSessionFilterFlag(false) is called.
	 */
	boolean flag = true;

	public ACESessionProxy(HttpSession session) {
		this.session = session;
	}

	private Map<String, Object> getMap() {
		Map<String, Object> map = null;
		String id = session.getId();
		// The check and the put happen under the map's lock, so two threads cannot create separate
		// maps for one session id.
		synchronized (sessionCache) {
			if (sessionCache.containsKey(id)) {
				map =  sessionCache.get(id);
			}
			else {
				map = Collections.synchronizedMap(new HashMap<String, Object>());
				sessionCache.put(id, map);
			}
		}
		return map;
	}

	public boolean getSessionFilterFlag() {
		return flag;
	}

	public void setSessionFilterFlag(boolean flag) {
		this.flag = flag;
	}

	public Object getOriginalObject() {
		return session;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof IACESessionFlag) {
			IACESessionFlag proxy = (IACESessionFlag) obj;
			return session.equals(proxy.getOriginalObject());
		}
		return session.equals(obj);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("getAttribute") && args.length == 1 && flag) {
			String key = (String) args[0];
			return getMap().get(key);
		}
		if (method.getName().equals("setAttribute") && args.length == 2 && flag) {
			String key = (String) args[0];
			// Returns the previous cached value; the container session is not written.
			return getMap().put(key, args[1]);
		}
		if (method.getName().equals("removeAttribute") && args.length == 1) {
			String key = (String) args[0];
			Object cachedValue = getMap().remove(key);
			// Removal always reaches the real session as well, so a value stored there while the
			// flag was off is removed too; the flag only chooses which old value is returned.
			Object sessionValue = invokeSession(method, args);
			if (flag) {
				return cachedValue;
			}
			return sessionValue;
		}
		if (method.getName().equals("getAttributeNames") && flag) {
			Map<String, Object> map = getMap();
			Set<String> names = map.keySet();
			// Copies the keys, so the enumeration does not walk the live synchronized map while
			// other threads change it.
			return Collections.enumeration(new ArrayList<String>(names));
		}
		if (method.getName().equals("getSessionFilterFlag")) {
			return getSessionFilterFlag();
		}
		if (method.getName().equals("setSessionFilterFlag")) {
			setSessionFilterFlag((Boolean) args[0]);
			return null;
		}
		if (method.getName().equals("invalidate")) {
			String id = session.getId();
			sessionCache.remove(id);
			return invokeSession(method, args);
		}
		if (method.getName().equals("equals")) {
			return equals(args[0]);
		}
		if (method.getName().equals("getOriginalObject")) {
			return getOriginalObject();
		}
		return invokeSession(method, args);
	}

	/**
	 * 调用原始会话的方法, 抛出原始会话抛出的异常
	 */
	private Object invokeSession(Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(session, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
	}
}
