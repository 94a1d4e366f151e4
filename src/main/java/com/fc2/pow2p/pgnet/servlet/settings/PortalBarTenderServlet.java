/*
 * Shows the setup page only to requests whose remote address equals the server's local address.
 * Those requests are forwarded to /setup.html; all others get a 404.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PortalBarTenderServlet extends ServletBase {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * コンストラクタ
	 */
	public PortalBarTenderServlet() {
		super();
	}
	
	@Override
	protected Object execute(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		final boolean isLocal = req.getLocalAddr().equals(req.getRemoteAddr());
		
		if (isLocal) {
			// ローカルからのアクセスの場合
			
			final RequestDispatcher dispatch =
					req.getRequestDispatcher("/setup.html");
			
			// Forwarding serves setup.html's content under the request's own URL, without a
			// redirect.
			dispatch.forward(req, resp);
		} else {
			// リモートからのアクセスの場合
			
			// 取り合えず 404
			resp.sendError(404);
		}
		
		return null;
	}
}
