package com.fc2.pow2p.pgnet.servlet;

import com.fc2.pow2p.pgnet.PGNetController;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class TestServlet
 */
public class TestServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
    protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		execute(request, response);
    }

    /* (非 Javadoc)
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */    
	@Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response)
    		throws ServletException, IOException {
    	execute(request, response);
    }
	
	protected void execute(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// create writer
	    PrintWriter writer = response.getWriter();
	    // Prints a fixed text line, then gets the PGNetController singleton and logs it to
	    // standard error, so a request shows whether the controller can be obtained.
	    writer.println("Test Servlet... ");
	    PGNetController appController = PGNetController.getInstance();
	    System.err.println("HOHOHO?!?!?!" + appController);
	    writer.flush();
	    // Closing the writer ends the response body, so nothing can be added to it after this
	    // call.
	    writer.close();
	}
}
