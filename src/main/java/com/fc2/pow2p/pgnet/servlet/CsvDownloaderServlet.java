package com.fc2.pow2p.pgnet.servlet;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.arnx.jsonic.JSON;

/**
 * Servlet implementation class CsvDownloaderServlet
 */
public class CsvDownloaderServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	// NEW line
	private static final String NEW_LINE = "\r\n";
	private static final String ENCODING = "MS932";
	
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
    	@SuppressWarnings("unchecked")
		final Map<String, Object> param = (Map<String, Object>)JSON.decode(request.getParameter("param"));
    	
    	String dlFileName = "download.csv";
    	if(param.containsKey("filename") == true){
    		dlFileName = param.get("filename").toString();
    	}
    	
		// check name of file
		int idx = dlFileName.lastIndexOf(".");
		if(idx == -1){
			dlFileName = new StringBuilder(dlFileName).append(".csv").toString();
		}
		else{
			String extName = dlFileName.substring(idx + 1).toLowerCase();
			if("csv".equals(extName) == false){
				dlFileName = new StringBuilder(dlFileName).append(".csv").toString();
			}
		}
		
		response.setContentType("application/octet-stream");
		response.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Content-Disposition", new StringBuilder("filename=").append(dlFileName).toString());
		
		final PrintWriter writer = new PrintWriter(
				new OutputStreamWriter(response.getOutputStream(), ENCODING));
		
		boolean firstLine = true;
		if(param.containsKey("header") == true){
			// need to write header
			@SuppressWarnings("unchecked")
			final List<Object> header = (List<Object>)param.get("header");
			writeLine(writer, header, firstLine);
			firstLine = false;
		}
		if(param.containsKey("data") == true){
			// need to write data
			@SuppressWarnings("unchecked")
			final List<List<Object>> data = (List<List<Object>>)param.get("data");
			
			for(List<Object> dataLine: data){
				writeLine(writer, dataLine, firstLine);
				firstLine = false;
			}
		}
		
		// make sure to write all data
		writer.flush();
    }

	/**
	 * Write line for CSV
	 * @param writer output writer
	 * @param data values of the line
	 * @param firstLine whether this is the first line
	 */
	private void writeLine(PrintWriter writer, List<Object> data, boolean firstLine){
		// csv
		if(firstLine == false){
			// to write multiple lines
			writer.print(NEW_LINE);
		}
		
		boolean firstCol = true;
		for(Object col: data){
			if(firstCol == true){
				firstCol = false;
			}
			else{
				writer.print(',');
			}
			
			if(col == null){
				continue;
			}
			else if(col instanceof BigDecimal){
				// to print plain object instead of humanized one
				writer.print(((BigDecimal)col).toPlainString());
			}
			else if(col instanceof Number){
				writer.print(col.toString());
			}
			else{
				writer.print('"');
				writer.print(col.toString().replace("\"", "\"\""));
				writer.print('"');
			}
		}
	}
}
