/*
 * Handles the OAuth callback request by passing its first oauth_token and oauth_verifier values to
 * the shared PGNetController, then forwards to the authorizing page. If no controller instance
 * exists, the values are dropped but the forward still happens.
 */
package com.fc2.pow2p.pgnet.servlet.settings;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.servlet.ServletBase;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TwitterPostAuthServlet extends ServletBase{

	private static final long serialVersionUID = 1L;

	@Override
	protected Object execute(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
			IOException {
		doExecute(req.getParameterMap());
		
		RequestDispatcher dispatch = req.getRequestDispatcher("/setup/authorization/authorizing.html");
		dispatch.forward(req, resp);
		return null;
	}
	
	private void doExecute(Map<String,String[]> paramMap){
		PGNetController controller = PGNetController.getInstance();
		if(controller == null){
			return;
		}
		String oauthToken = getParam(paramMap, "oauth_token");
		String oauthVerifier = getParam(paramMap, "oauth_verifier");
		controller.oauthTokenRecieved(oauthToken, oauthVerifier);
	}
	/**
	 * Returns the first value, or null when the map, name or values are missing or empty. A
	 * request without oauth_verifier therefore passes null to the controller.
	 */
	private String getParam(Map<String,String[]> paramMap, String name){
		if(paramMap == null){
			return null;
		}
		if(name == null){
			return null;
		}
		String[] values = paramMap.get(name);
		if(values == null){
			return null;
		}
		if(values.length == 0){
			return null;
		}
		return values[0];
	}
}
