/*
 * Holds per-thread request state for the framework. doStartRequest binds the servlet request and
 * its session to ThreadLocals, makes sure a State object sits in the session under "state",
 * notifies registered listeners and starts the DAO module. doEndRequest notifies the listeners,
 * commits and rolls back the DAO module, then clears the ThreadLocals. Between those two calls,
 * the user, department, system id and remote address are read and written on that session State
 * through getState. One static instance is built in the static block and returned by getInstance,
 * and a static attribute map is shared by all threads.
 */
package quararix.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.QuararixException;
import quararix.framework.IRequestListener;
import quararix.repository.IDAOModule;
import quararix.user.IDepartment;
import quararix.user.IUser;
import quararix.util.CommonErrorCode;
import quararix.util.QuararixTaskHelper;
import quararix.util.XmlUtility;

/**
 * 系统状态模块工具类
 */
public class StateModule implements IStateModule, IRequestListener {
	/**
	 * The single instance, created in the static initializer; the protected constructor leaves
	 * further instances to subclasses.
	 */
	private static StateModule stateModule;

	/**
	 * Must be set before the first doStartRequest, which calls doStart on it without a null check.
	 */
	private IDAOModule daoModule;

	protected StateModule() {
	}

	
	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * 获取当前系统状态模块实例
	 *
	 * @return 返回当前系统状态模块实例
	 */
	public static StateModule getInstance() {
		// Never null after class initialization, since the static block assigns it first.
		return stateModule;
	}

	/**
	 * 会话对象(ThreadLocal)
	 */
	private static ThreadLocal<HttpSession> sessionLocal;
	/**
	 * 请求对象(ThreadLocal)
	 */
	private static ThreadLocal<HttpServletRequest> requestLocal;
	/**
	 * 线程属性对象(ThreadLocal）
	 */
	private static ThreadLocal<HashMap<Object, Object>> threadAttributeMap;
	/**
	 * 监听器对象
	 */
	private static List<IRequestListener> attachedListener;
	/**
	 * 属性对象
	 */
	private static Map<String, Object> attributes;
	static {
		stateModule = new StateModule();
		sessionLocal = new ThreadLocal<HttpSession>();
		requestLocal = new ThreadLocal<HttpServletRequest>();
		threadAttributeMap = new ThreadLocal<HashMap<Object, Object>>();
		// Shared by all threads; registration is synchronized, but getAttachedListeners returns
		// this live list.
		attachedListener = new ArrayList<IRequestListener>();
		// Process-wide attributes: unlike thread attributes, they are neither per thread nor
		// cleared at the end of a request.
		attributes = new HashMap<String, Object>();
	}

	/**
	 * 激活该状态模块服务
	 */
	public void activate() {

	}

	/**
	 * 注册请求监听器
	 *
	 * @param requestListener
	 *            请求监听器(监听每个请求的开始和结束)
	 */
	synchronized public void registerRequestListener(IRequestListener requestListener) {
		attachedListener.add(requestListener);
	}

	/**
	 * 获取请求监听器
	 *
	 * @return 获取请求监听器列表
	 */
	public List<IRequestListener> getAttachedListeners() {
		return attachedListener;
	}

	/**
	 * 获取线程属性
	 *
	 * @return 获取线程属性
	 */
	private HashMap<Object, Object> getThreadAttributeMap() {
		// Created lazily on first use in each thread; doEndRequest removes it, so values set here
		// last only until the request ends.
		if (threadAttributeMap.get() == null) {
			threadAttributeMap.set(new HashMap<Object, Object>());
		}
		return threadAttributeMap.get();
	}

	/**
	 * 设置线程属性
	 *
	 * @param key
	 *            键名
	 * @param value
	 *            线程属性
	 */
	public void setThreadAttribute(Object key, Object value) {
		getThreadAttributeMap().put(key, value);
	}

	/**
	 * 获取线程属性
	 *
	 * @param key
	 *            键名
	 * @return 获取线程属性
	 */
	public Object getThreadAttribute(Object key) {
		return getThreadAttributeMap().get(key);
	}

	/**
	 * 处理请求的开始
	 *
	 * @param request
	 *            request是传入的HttpServletRequest
	 */
	public void doStartRequest(Object request) {
		// Throws ClassCastException for anything that is not an HttpServletRequest.
		HttpServletRequest req = (HttpServletRequest) request;
		QuararixTaskHelper.startRequest(req);

		// The ThreadLocals are bound before listeners run, so listeners can already call
		// getSession, getRequest and getState; getSession() with no argument creates a session if
		// none exists.
		sessionLocal.set(req.getSession());
		requestLocal.set(req);

		// Stores a fresh State only when none is present, so a user logged in on an earlier
		// request keeps the same State.
		if (req.getSession().getAttribute("state") == null) {
			State state = new State();
			req.getSession().setAttribute("state", state);
		}
		// Iterates over a copy, so a listener that registers another listener during the loop
		// causes no ConcurrentModificationException on the shared list.
		List<IRequestListener> listeners = new ArrayList<IRequestListener>(attachedListener);
		for (IRequestListener listener : listeners) {
			listener.doStartRequest(request);
		}
		daoModule.doStart();

	}

	/**
	 * 处理请求结束时资源的释放(接收request)
	 *
	 * @param request
	 *            用户请求
	 */
	public void doEndRequest(Object request) {
		QuararixTaskHelper.endRequest();

		try {
			// Copies the list for the same reason as in doStartRequest.
			List<IRequestListener> listeners = new ArrayList<IRequestListener>(attachedListener);
			for (IRequestListener listener : listeners) {
				listener.doEndRequest(request);
			}

			// doRollback runs in the finally block after doCommit, whether or not the commit
			// throws.
			try {
				daoModule.doCommit();
			} finally {
				daoModule.doRollback();
			}
		} finally {
			// Clearing runs even when a listener or the DAO throws, so a pooled worker thread
			// never sees the previous request's session, request or thread attributes.
			sessionLocal.remove();
			requestLocal.remove();
			threadAttributeMap.remove();
			XmlUtility.removeDocumentBuilderFromThread();
		}
	}

	/**
	 * 获取当前会话的状态对象
	 *
	 * @return 返回状态对象
	 */
	public State getState() {
		HttpSession httpSession = getSession();
		if (httpSession == null) {
			// With no session bound to this thread, for example on a call outside a
			// doStartRequest/doEndRequest pair, a SESSION_INVALID error is raised instead of a
			// NullPointerException.
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		State ret = (State) httpSession.getAttribute("state");
		// Recreates the State when the session has lost it, so callers always get a non-null
		// State.
		if (ret == null) {
			ret = new State();
			setSessionAttribute("state", ret);
		}
		return ret;
	}

	/**
	 * 返回登录用户
	 *
	 * @return IUser实现类对象
	 */
	public IUser getCurrentUser() {
		return getState().getUser();
	}

	/**
	 * 设置用户
	 *
	 * @param user
	 *            用户对象
	 */
	public void setCurrentUser(IUser user) {
		getState().setUser(user);
	}

	/**
	 * 获得AttributeName的值
	 *
	 * @param key
	 *            属性名
	 * @return 返回AttributeName的值
	 */
	public Object getRequestAttribute(String key) {
		// Needs a request bound to the thread; otherwise getRequest returns null and this throws
		// NullPointerException.
		return getRequest().getAttribute(key);
	}

	/**
	 * 设置AttributeName的值
	 *
	 * @param key
	 *            要设置的属性名
	 * @param value
	 *            对应key的属性值
	 */
	public void setRequestAttribute(String key, Object value) {
		getRequest().setAttribute(key, value);
	}

	/**
	 * 从本地线程获取session会话属性
	 *
	 * @return HttpSession对象
	 */
	public HttpSession getSession() {
		return sessionLocal.get();
	}

	/**
	 * 从本地线程获取request属性
	 *
	 * @return HttpServletRequest对象
	 */
	public HttpServletRequest getRequest() {
		return requestLocal.get();
	}

	/**
	 * 设置Session键值对:key=value
	 *
	 * @param key
	 *            键名
	 * @param value
	 *            键值
	 */
	public void setSessionAttribute(String key, Object value) {
		// Unlike getSessionAttribute, there is no session check here: with no bound session this
		// throws NullPointerException.
		getSession().setAttribute(key, value);
	}

	/**
	 * 获得键值
	 *
	 * @param key
	 *            键名
	 * @return 返回键值
	 */
	public Object getSessionAttribute(String key) {
		HttpSession httpSession = getSession();
		if (httpSession == null) {
			throw new QuararixException(CommonErrorCode.SESSION_INVALID);
		}
		// Any exception from the container, such as IllegalStateException on an invalidated
		// session, is turned into a null result.
		try {
			return getSession().getAttribute(key);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 删除对应键名的键值对
	 *
	 * @param key
	 *            键名
	 */
	public void removeSessionAttribute(String key) {
		HttpSession httpSession = getSession();
		// Does nothing when no session is bound.
		if (httpSession != null) {
			httpSession.removeAttribute(key);
		}
	}

	/**
	 * 使会话结束
	 */
	public void invalidate() {
		// Department and user are cleared in State first, because after invalidate the session,
		// and so getState, can no longer be used.
		removeCurrentDepartment();
		setCurrentUser(null);
		getSession().invalidate();
	}

	/**
	 * 为本线程的局部变量设置HttpSession值
	 *
	 * @param session
	 *            会话对象
	 */
	public void setSession(HttpSession session) {
		sessionLocal.set(session);
	}

	/**
	 * 为本线程的局部变量设置Request值
	 *
	 * @param request
	 *            请求对象
	 */
	public void setRequest(HttpServletRequest request) {
		requestLocal.set(request);
	}

	/**
	 * 设置当前操作用户的部门
	 *
	 * @param currentDepartment
	 *            当前部门
	 */
	public void setCurrentDepartment(IDepartment currentDepartment) {
		// A null department fails here with NullPointerException before the State is changed.
		currentDepartment.getDepartmentCode();
		getState().setCurrentDepartment(currentDepartment);
	}

	/**
	 * 当前请求部门
	 *
	 * @return 返回当前请求部门
	 */
	public IDepartment getCurrentDepartment() {
		return getState().getCurrentDepartment();
	}

	/**
	 * 当前State的部门的置空
	 */
	public void removeCurrentDepartment() {
		getState().removeCurrentDepartment();
	}

	/**
	 * 获得当前State的systemId
	 *
	 * @return 返回当前State的systemId
	 */
	public String getSystemId() {
		return getState().getSystemId();
	}

	/**
	 * 设置当前State的systemId
	 *
	 * @param systemId
	 *            systemId
	 */
	public void setSystemId(String systemId) {
		getState().setSystemId(systemId);
	}

	/**
	 * 获取请求远程地址
	 *
	 * @return 返回请求远程地址
	 */
	public String getRemoteAddr() {
		State state = getState();
		if (state != null) {
			String addr = state.getRemoteAddr();
			if (addr != null) {
				return addr;
			}
		}
		HttpServletRequest request = getRequest();
		String forward = request.getHeader("X-Forwarded-For");
		if (forward != null) {
			return forward;
		}
		return request.getRemoteAddr();
	}

	public String getHeaderAttr(String name) {
		HttpServletRequest request = getRequest();
		// Unlike getRequestAttribute, returns null instead of failing when no request is bound.
		if (request != null) {
			return request.getHeader(name);
		}
		return null;
	}

	public String getRequestParam(String name) {
		HttpServletRequest request = getRequest();
		if (request != null) {
			return request.getParameter(name);
		}
		return null;
	}

	/**
	 * 设置当前请求的远程地址
	 *
	 * @param remoteAddr
	 *            请求的远程地址
	 */
	public void setRemoteAddr(String remoteAddr) {
		getState().setRemoteAddr(remoteAddr);
	}

	/**
	 * 获取当前操作用户的原始名称
	 *
	 * @return 返回当前操作用户的原始名称
	 */
	public String getOriginalNameOfCurrentUser() {
		return getState().getOriginalNameOfCurrentUser();
	}

	/**
	 * 设置当前操作用户的原始名称
	 *
	 * @param userName
	 *            当前操作用户的原始名称
	 */
	public void setOriginalNameOfCurrentUser(String userName) {
		getState().setOriginalNameOfCurrentUser(userName);
	}

	@Override
	public Object getAttribute(String name) {
		// Reads the static map shared by all threads, not the request or the session.
		return attributes.get(name);
	}

	@Override
	public Enumeration<String> getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	@Override
	public boolean hasAttribute(String name) {
		return attributes.keySet().contains(name);
	}

	@Override
	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	@Override
	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
