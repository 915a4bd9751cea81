/*
 * Session-held state for one user: remote address, logged-in user, current department and system
 * id, each with its own accessors.
 */
package quararix.state;

import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * 系统状态对象
 */
public interface IState {
	String getRemoteAddr();

	void setRemoteAddr(String remoteAddr);

	IUser getUser();

	void setUser(IUser user);

	void setCurrentDepartment(IDepartment currentDepartment);
	
	IDepartment getCurrentDepartment();
	
	void removeCurrentDepartment();

	String getSystemId();

	void setSystemId(String systemId);
}
