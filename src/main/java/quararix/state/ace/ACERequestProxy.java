package quararix.state.ace;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Dynamic proxy handler for an HttpServletRequest. Calls named getSession return one session proxy
 * built in the constructor, flag and getOriginalObject calls are answered here, and equals
 * compares the unwrapped requests. Every other call is forwarded by reflection to the real
 * request.
 */
public class ACERequestProxy implements InvocationHandler {
	HttpServletRequest req = null;
	HttpSession session = null;

	boolean flag = false;

	public ACERequestProxy(HttpServletRequest req) {
		this.req = req;
		// Calls getSession() on the real request once, so a session is created when the proxy is
		// built; every getSession overload then returns this same proxy.
		session = (HttpSession) Proxy.newProxyInstance(this.getClass().getClassLoader(),
		        new Class[] { HttpSession.class, IACESessionFlag.class }, new ACESessionProxy(this.req.getSession()));
	}

	public boolean getSessionFilterFlag() {
		return flag;
	}

	public void setSessionFilterFlag(boolean flag) {
		this.flag = flag;
		// Passes the flag on to the session proxy, which decides whether attributes go to the
		// cache.
		if (session instanceof IACESessionFlag) {
			((IACESessionFlag) session).setSessionFilterFlag(flag);
		}
	}

	public Object getOriginalObject() {
		return req;
	}

	public boolean equals(Object obj) {
		if (obj instanceof IACESessionFlag) {
			IACESessionFlag proxy = (IACESessionFlag) obj;
			return req.equals(proxy.getOriginalObject());
		}
		return req.equals(obj);
	}

	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getName().equals("getSession")) {
			return session;
		}
		if (method.getName().equals("getSessionFilterFlag")) {
			return getSessionFilterFlag();
		}
		if (method.getName().equals("setSessionFilterFlag")) {
			setSessionFilterFlag((Boolean) args[0]);
			return null;
		}
		if (method.getName().equals("equals")) {
			return equals(args[0]);
		}
		if (method.getName().equals("getOriginalObject")) {
			return getOriginalObject();
		}
		try {
			return method.invoke(req, args);
		} catch (InvocationTargetException e) {
			// Rethrows the request's own exception instead of the reflection wrapper.
			throw e.getTargetException();
		}
	}
}
