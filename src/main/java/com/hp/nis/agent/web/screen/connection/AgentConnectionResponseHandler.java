/*
 * Copies the result bean that the request handler stored under RESULT_BEAN_KEY into the generic
 * OUTPUT attribute that the page reads.
 */
package com.hp.nis.agent.web.screen.connection;

import com.hp.nis.agent.web.constants.Constants;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AgentConnectionResponseHandler {

	public String doResponse(HttpServletRequest req, HttpServletResponse resp,
			ServletContext context) {
		String output = Constants.OUTPUT_SUCCESS;
		try {
			// This must run after the request handler; if no bean was stored, null is set.
			AgentConnectionResultBean serverBean = (AgentConnectionResultBean) req
					.getAttribute(AgentConnectionConstants.RESULT_BEAN_KEY);
			req.setAttribute(Constants.OUTPUT, serverBean);
		} catch (Exception e) {
			e.printStackTrace();
			output = Constants.OUTPUT_FAIL;
		}
		return output;
	}
}
