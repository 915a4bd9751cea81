/*
 * Binds the request being handled to the calling thread; each startRequest should be paired with
 * endRequest on the same thread.
 */
package quararix.util;

import javax.servlet.http.HttpServletRequest;

/**
 * 任务工具类
 */
public class QuararixTaskHelper {
	/**
	 * 当前线程处理的请求(ThreadLocal)
	 */
	private static ThreadLocal<HttpServletRequest> requestLocal = new ThreadLocal<HttpServletRequest>();

	/**
	 * 绑定当前线程处理的请求
	 *
	 * @param request
	 *            用户请求
	 */
	public static void startRequest(HttpServletRequest request) {
		requestLocal.set(request);
	}

	/**
	 * 解除当前线程处理的请求
	 */
	public static void endRequest() {
		// remove drops the entry, so a pooled thread keeps no reference to the request.
		requestLocal.remove();
	}
}
