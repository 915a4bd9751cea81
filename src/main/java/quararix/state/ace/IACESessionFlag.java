/*
 * Implemented by request and session proxies to expose their cache flag and wrapped object.
 */
package quararix.state.ace;

public interface IACESessionFlag {

	boolean getSessionFilterFlag();

	void setSessionFilterFlag(boolean flag);

	Object getOriginalObject();
}
