package com.fc2.pow2p.pgnet.servlet;

import com.fc2.pow2p.pgnet.PGNetController;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class ServletBase extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private static final PGNetController appController;
	
	static{
		appController = PGNetController.getInstance();
	}

	@Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doProcess(request, response);
    }

    /* (非 Javadoc)
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */    
	@Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
		doProcess(request, response);
    }
	
	/**
	 * perform task
	 * @param request HTTP request
	 * @param response HTTP response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doProcess(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	execute(request, response);
    }
	
	/**
	 * The method should returns pre-processed object or null.
	 * @param request HTTP request
	 * @param response HTTP response
	 * @return pre-processed object or null
	 * @throws ServletException
	 * @throws IOException
	 */
	protected abstract Object execute(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException;
	
	protected final PGNetController getApplicationController(){
		return appController;
	}
}
