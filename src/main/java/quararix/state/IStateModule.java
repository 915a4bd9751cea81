package quararix.state;

import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import quararix.framework.IModule;
import quararix.framework.IRequestListener;
import quararix.repository.IDAOModule;
import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * 模块接口类
 */
public interface IStateModule extends IModule {
	/**
	 * 获取当前用户对象
	 *
	 * @return 返回当前用户对象
	 */
	IUser getCurrentUser();

	/**
	 * 设置当前用户对象
	 *
	 * @param user
	 *            用户对象
	 */
	void setCurrentUser(IUser user);

	/**
	 * 获取请求属性值
	 *
	 * @param key
	 *            属性名称
	 * @return 返回属性对象
	 */
	Object getRequestAttribute(String key);

	/**
	 * 设置请求属性值
	 *
	 * @param key
	 *            属性名
	 * @param value
	 *            属性值
	 */
	void setRequestAttribute(String key, Object value);

	/**
	 * 获取当前请求
	 *
	 *
	 * @return 返回HttpServletRequest对象
	 */
	HttpServletRequest getRequest();

	/**
	 * 获取当前Session
	 *
	 * @return 返回HttpSession对象
	 */
	HttpSession getSession();

	/**
	 * 设置Session属性值
	 *
	 * @param name
	 *            属性名
	 * @param value
	 *            属性值
	 */
	void setSessionAttribute(String name, Object value);

	/**
	 * 获取Session属性值
	 *
	 * @param name
	 *            属性名
	 * @return 返回属性对象
	 */
	Object getSessionAttribute(String name);
	
	void removeSessionAttribute(String name);

	void invalidate();

	/**
	 * 设置Session属性值
	 *
	 * @param session
	 *            会话对象
	 */
	void setSession(HttpSession session);

	/**
	 * 设置Request属性值
	 *
	 * @param request
	 *            请求对象
	 */
	void setRequest(HttpServletRequest request);

	/**
	 * 获取当前登录账户所属部门信息
	 *
	 * @return 返回部门信息对象
	 */
	IDepartment getCurrentDepartment();

	/**
	 * 设置当前登录账户所属部门信息
	 *
	 * @param currentDepartment
	 *            部门对象
	 */
	void setCurrentDepartment(IDepartment currentDepartment);
	
	/**
	 * 删除当前登录账户所属部门信息
	 */
	void removeCurrentDepartment();

	/**
	 * 获取当前系统名称
	 *
	 * @return 返回当前系统名称
	 */
	String getSystemId();

	/**
	 * 设置当前系统名称
	 *
	 * @param systemId
	 *            系统名称
	 */
	void setSystemId(String systemId);

	void doStartRequest(Object request);

	void doEndRequest(Object request);

	/**
	 * 获取远端地址
	 *
	 * @return 返回远端地址
	 */
	String getRemoteAddr();

	/**
	 * 设置远端地址
	 *
	 * @param remoteAddr
	 *            远端地址
	 */
	void setRemoteAddr(String remoteAddr);

	void registerRequestListener(IRequestListener requestListener);

	List<IRequestListener> getAttachedListeners();

	Object getThreadAttribute(Object key);

	void setThreadAttribute(Object key, Object value);

	IDAOModule getDaoModule();

	void setDaoModule(IDAOModule daoModule);

	String getOriginalNameOfCurrentUser();

	void setOriginalNameOfCurrentUser(String userName);

	void setAttribute(String name, Object value);

	Object getAttribute(String name);

	void removeAttribute(String name);

	boolean hasAttribute(String name);

	Enumeration<String> getAttributeNames();

	String getHeaderAttr(String name);

	String getRequestParam(String name);

}
