/*
 * Example web application that runs the session filter and one servlet in an embedded Jetty server
 * and echoes the session state. start installs the example DAO module on the StateModule
 * singleton, then maps the filter and the servlet to every path. Each request passes through the
 * filter before service, which brackets its work with doStartRequest and doEndRequest and reads or
 * updates state through the module.
 */
package quararix.example;

import java.io.IOException;
import java.io.Serializable;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import quararix.repository.IDAOModule;
import quararix.state.StateModule;
import quararix.state.ace.ACESessionFilter;
import quararix.user.IDepartment;
import quararix.user.IUser;

/**
 * 示例Web应用: 在Jetty中运行ACESessionFilter, 每个请求由StateModule开始和结束。
 * 用户、部门和DAO模块是示例自己的类。
 */
public class ExampleWebApp extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * @param args
	 *            端口(默认8080)
	 */
	public static void main(String[] args) throws Exception {
		// With no argument the port is 8080; join blocks until the server stops.
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).join();
	}

	/**
	 * 在指定端口启动示例(0为任意空闲端口)
	 *
	 * @param port
	 *            端口
	 * @return 返回已启动的服务器
	 */
	public static Server start(int port) throws Exception {
		// Set before the server starts, so the first request already uses this DAO module.
		StateModule.getInstance().setDaoModule(new ExampleDAOModule());
		// SESSIONS turns on HttpSession support, which the session-based state needs.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addFilter(ACESessionFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(ExampleWebApp.class, "/*");
		Server server = new Server(port);
		server.setHandler(context);
		server.start();
		return server;
	}

	protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		StateModule state = StateModule.getInstance();
		state.doStartRequest(req);
		// The finally block ends the request on every path, including the early return for logout
		// and any exception.
		try {
			resp.setContentType("text/plain;charset=UTF-8");
			if (req.getParameter("logout") != null) {
				state.invalidate();
				resp.getWriter().println("logged out");
				return;
			}
			// Only parameters that are present change the state; e.g. ?dept=D02 replaces the
			// department and keeps the user and system id.
			if (req.getParameter("user") != null) {
				state.setCurrentUser(new ExampleUser(req.getParameter("user")));
			}
			if (req.getParameter("dept") != null) {
				state.setCurrentDepartment(new ExampleDepartment(req.getParameter("dept")));
			}
			if (req.getParameter("system") != null) {
				state.setSystemId(req.getParameter("system"));
			}
			// The cast assumes the current user was set by this servlet as an ExampleUser.
			ExampleUser user = (ExampleUser) state.getCurrentUser();
			IDepartment department = state.getCurrentDepartment();
			// Absent values print as the text null, e.g. user=null for a session with no user.
			resp.getWriter().print("user=" + (user == null ? null : user.name) + "\ndept="
			        + (department == null ? null : department.getDepartmentCode()) + "\nsystem="
			        + state.getSystemId() + "\naddr=" + state.getRemoteAddr() + "\n");
		} finally {
			state.doEndRequest(req);
		}
	}

	/**
	 * 示例用户
	 */
	static class ExampleUser implements IUser, Serializable {
		private static final long serialVersionUID = 1L;

		final String name;

		ExampleUser(String name) {
			this.name = name;
		}
	}

	/**
	 * 示例部门
	 */
	static class ExampleDepartment implements IDepartment, Serializable {
		private static final long serialVersionUID = 1L;

		final String code;

		ExampleDepartment(String code) {
			this.code = code;
		}

		public String getDepartmentCode() {
			return code;
		}
	}

	/**
	 * 示例DAO模块: 在标准输出打印每个工作单元的步骤
	 */
	static class ExampleDAOModule implements IDAOModule {
		public void doStart() {
			System.out.println("dao: start");
		}

		public void doCommit() {
			System.out.println("dao: commit");
		}

		public void doRollback() {
			System.out.println("dao: rollback");
		}
	}
}
