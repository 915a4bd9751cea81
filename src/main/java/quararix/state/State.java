/*
 * Serializable holder of one session's state: client address, logged-in user, current department,
 * system id and the user's original name, read and written through plain getters and setters.
 * Serializing it also serializes the user and department objects, so their implementations must be
 * serializable too, as the example classes are.
 */
package quararix.state;

import java.io.Serializable;

import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * 会话的系统状态对象(保存在HttpSession的"state"属性中)
 */
public class State implements IState, Serializable {
	private static final long serialVersionUID = 1L;

	private String remoteAddr;

	private IUser user;

	private IDepartment currentDepartment;

	private String systemId;

	/**
	 * 当前操作用户的原始名称
	 */
	private String originalNameOfCurrentUser;

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	public IUser getUser() {
		return user;
	}

	public void setUser(IUser user) {
		this.user = user;
	}

	public void setCurrentDepartment(IDepartment currentDepartment) {
		this.currentDepartment = currentDepartment;
	}

	public IDepartment getCurrentDepartment() {
		return currentDepartment;
	}

	/**
	 * Same effect as setCurrentDepartment(null).
	 */
	public void removeCurrentDepartment() {
		currentDepartment = null;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getOriginalNameOfCurrentUser() {
		return originalNameOfCurrentUser;
	}

	public void setOriginalNameOfCurrentUser(String originalNameOfCurrentUser) {
		this.originalNameOfCurrentUser = originalNameOfCurrentUser;
	}
}
