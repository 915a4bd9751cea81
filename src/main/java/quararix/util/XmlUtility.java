/*
 * Keeps one DocumentBuilder per thread; removeDocumentBuilderFromThread drops only the calling
 * thread's instance and leaves other threads' untouched.
 */
package quararix.util;

import javax.xml.parsers.DocumentBuilder;

/**
 * XML工具类
 */
public class XmlUtility {
	/**
	 * 当前线程的DocumentBuilder(ThreadLocal)
	 */
	private static ThreadLocal<DocumentBuilder> builderLocal = new ThreadLocal<DocumentBuilder>();

	/**
	 * 删除当前线程的DocumentBuilder
	 */
	public static void removeDocumentBuilderFromThread() {
		builderLocal.remove();
	}
}
