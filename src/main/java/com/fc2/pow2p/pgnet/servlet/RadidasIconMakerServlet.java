/*
 * Serves a bundled PNG picked by the "frend" parameter, with the trimmed "name" text drawn near
 * its bottom right in the "color" colour over a faint white halo, and sends it back as the
 * attachment radiIcon.png. Both GET and POST go through doProcess, which checks the parameters,
 * loads and draws on the image, and only then sets headers and writes the PNG. A selector holding
 * a slash or backslash, or one that names no readable image, ends in a ServletException.
 */
package com.fc2.pow2p.pgnet.servlet;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RadidasIconMakerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static final int FONT_SIZE = 19;

	@Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doProcess(req, resp);
    }
	
    /* (非 Javadoc)
     * @see HttpServlet#doPost(HttpServletRequest, HttpServletResponse)
     */    
	@Override
    protected final void doPost(HttpServletRequest req, HttpServletResponse resp)
    		throws ServletException, IOException {
		doProcess(req, resp);
    }
	
	/**
	 * perform task
	 * @param req HTTP request
	 * @param resp HTTP response
	 * @throws ServletException
	 * @throws IOException
	 */
	protected void doProcess(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String frendSelectorStr = req.getParameter("frend");
		if(frendSelectorStr == null){
			frendSelectorStr = "1";
		}
		// Blocking both slash kinds keeps the selector from reaching other folders in the resource
		// path built below.
		if(frendSelectorStr.indexOf('/') >= 0 || frendSelectorStr.indexOf('\\') >= 0){
			throw new ServletException("Sorry, image handling error occurs...");
		}
		String username = req.getParameter("name");
		if(username == null){
			username = "";
		}
		username = username.trim();
		
		int textWidth = 0;
		if(username.length() > 0){
			// Text width is estimated as half the font size per Shift_JIS byte: "abc" is 3 bytes,
			// so ceil(3 * 19 / 2) = 29, and x below becomes 128 - 29 - 8 = 91, leaving the text's
			// right edge about 8 pixels in from x = 128.
			textWidth = (int)Math.ceil(username.getBytes("SJIS").length * FONT_SIZE / 2d);
		}
		
		String colorStr = req.getParameter("color");
		if(colorStr == null){
			colorStr = "#000080";
		}
		
		System.err.println(frendSelectorStr + " " + username + " " + colorStr);
		
		URL frendSelectorUrl = getClass().getResource("/com/example/pelukiss/png/frend" + frendSelectorStr + ".png");
		// frendImage is null when no such resource exists, or when ImageIO cannot read it.
		BufferedImage frendImage = frendSelectorUrl == null ? null : ImageIO.read(frendSelectorUrl);
		if(frendImage != null){
			Graphics2D frendGraphics = (Graphics2D) frendImage.getGraphics();
			
			// Config Graphics2D object for quality
			frendGraphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			Font myFont = new Font("Sans-serif", Font.PLAIN, FONT_SIZE);  
			frendGraphics.setFont(myFont);
			
			int x = 128 - textWidth - 8;
			int y = 124;
			// 文字列の後ろに、上下左右2ピクセル幅の半透明の白い縁取りを描く
			frendGraphics.setColor(new java.awt.Color(255, 255, 255, 64));
			// Offsets from -2 to 2 on both axes give 25 translucent draws that build the halo.
			for(int i = -2; i < 3; i ++){
				for(int j = -2; j < 3; j ++){
					frendGraphics.drawString(username, x + i, y + j);
				}
			}
			
			// Only a 7-character "#RRGGBB" form is parsed, skipping the first character: "#000080"
			// gives red 0, green 0, blue 128. Non-hex digits make parseShort throw, and values
			// outside 0 to 255, such as "-1", make the Color constructor throw; both are
			// IllegalArgumentException.
			if(colorStr.length() == 7){
				String strR = colorStr.substring(1, 3);
				String strG = colorStr.substring(3, 5);
				String strB = colorStr.substring(5);
				try {
					frendGraphics.setColor(new java.awt.Color(
							Short.parseShort(strR, 16), 
							Short.parseShort(strG, 16), 
							Short.parseShort(strB, 16), 
							255));
				} catch (IllegalArgumentException e) {
					// not a colour: the same as one of another length
					frendGraphics.setColor(java.awt.Color.blue);
				}
			}
			else{
				frendGraphics.setColor(java.awt.Color.blue);
			}
			frendGraphics.drawString(username, x, y);
			frendGraphics.drawString(username, x, y);
			
			frendGraphics.dispose();
		}
		
		// Checked only after drawing, so nothing has been written to the response when the
		// exception is thrown.
		if(frendImage == null){
			throw new ServletException("Sorry, image handling error occurs...");
		}
		
		String dlFileName = "radiIcon.png";
		resp.setContentType("application/octet-stream");
		resp.setHeader("Cache-Control", "must-revalidate,no-cache,no-store");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Content-Disposition", new StringBuilder("filename=").append(dlFileName).toString());
		ImageIO.write(frendImage, "png", resp.getOutputStream());
		resp.flushBuffer();
    }
}
