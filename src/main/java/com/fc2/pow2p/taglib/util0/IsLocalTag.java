/*
 * JSP tag that includes its body only when the request's remote address equals the server's local
 * address; the page always continues afterwards.
 */
package com.fc2.pow2p.taglib.util0;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class IsLocalTag extends TagSupport {
	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		ServletRequest req = pageContext.getRequest();
		if(req.getLocalAddr().equals(req.getRemoteAddr())){
			return EVAL_BODY_INCLUDE;
		}else{
			return SKIP_BODY;
		}
	}
	@Override
	public int doEndTag() throws JspException {
		return EVAL_PAGE;
	}
}
