package quararix.state.ace;

import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet filter that wraps each incoming request, unless it is already a proxy, in an
 * ACERequestProxy before passing it down the chain, and afterwards switches that proxy's session
 * filter flag off.
 */
public class ACESessionFilter implements Filter {

	public ACESessionFilter() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
	        throws IOException, ServletException {
		HttpServletRequest httpRequest = (HttpServletRequest) servletRequest;
		HttpServletResponse httpResponse = (HttpServletResponse) servletResponse;
		// A request that already carries IACESessionFlag is passed on unchanged, so a request is
		// never wrapped twice.
		boolean wrapped = httpRequest instanceof IACESessionFlag;
		if (!wrapped) {
			HttpServletRequest proxy = (HttpServletRequest) Proxy.newProxyInstance(this.getClass().getClassLoader(),
			        new Class[] { HttpServletRequest.class, IACESessionFlag.class }, new ACERequestProxy(httpRequest));
			// Once the chain returns, turning the flag off sends later attribute calls on this
			// proxy's session to the real session instead of the cache.
			filterChain.doFilter(proxy, httpResponse);
			((IACESessionFlag) proxy).setSessionFilterFlag(false);
		}
		else {
			filterChain.doFilter(httpRequest, httpResponse);
		}
	}

	public void destroy() {
	}

	public void init(FilterConfig filterConfig) throws ServletException {
		//以无头模式运行AWT
		System.setProperty("java.awt.headless", "true");
	}
}
