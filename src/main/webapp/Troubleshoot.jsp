<%@ page contentType="text/html;charset=UTF-8"
    import="java.util.Vector, com.hp.nis.agent.web.screen.troubleshoot.TroubleConstants, com.hp.nis.agent.web.screen.troubleshoot.TroubleResultBean, com.hp.nis.agent.web.screen.dialog.DialogConstants, com.hp.nis.agent.web.screen.identity.AgentIdentityRequestHandler" %>
<%
    TroubleResultBean tBean = (TroubleResultBean) request.getAttribute(TroubleConstants.OUTPUT);
    AgentIdentityRequestHandler h = new AgentIdentityRequestHandler();
    String action = tBean.getAction();
    Vector<String> names = tBean.getFileNames();
    String hidden = "<input type=\"hidden\" name=\"SCREEN\" value=\"" + TroubleConstants.SCREEN_TROUBLESHOOTING + "\">"
        + "<input type=\"hidden\" name=\"STATE\" value=\"" + TroubleConstants.STATE_RES + "\">";
%>
<html>
<head><title><%= TroubleConstants.TITLE_TROUBLESHOOT %></title></head>
<body>
<h2><%= TroubleConstants.TITLE_TROUBLESHOOT %></h2>
<p><%= h.escapeInput(tBean.getOutput()) %></p>
<% if ((TroubleConstants.ACTION_GET_LOGS.equals(action) || TroubleConstants.ACTION_DOWNLOAD_LOGS.equals(action))
        && tBean.getOutput().equals("")) { %>
<p><a href="agent/<%= TroubleConstants.AGENT_LOGS %>.zip"><%= TroubleConstants.AGENT_LOGS %>.zip</a></p>
<% } %>
<form name="<%= TroubleConstants.FORM %>" method="post" action="<%= TroubleConstants.SRVLT_AGENT %>"><%= hidden %>
<p><%= TroubleConstants.LABEL_LOGS %>
<button type="submit" name="<%= TroubleConstants.ACTION_KEY %>" value="<%= TroubleConstants.ACTION_GET_LOGS %>">Get logs</button></p>
<p><%= TroubleConstants.LABEL_BRWSE_LOGS %>
<button type="submit" name="<%= TroubleConstants.ACTION_KEY %>" value="<%= TroubleConstants.ACTION_BRWSE_LOGS %>">Browse logs</button></p>
<p><%= TroubleConstants.LABEL_RESTART_AGENT %>
<button type="submit" name="<%= TroubleConstants.ACTION_KEY %>" value="<%= TroubleConstants.ACTION_RESTART_AGENT %>">Restart agent</button></p>
</form>
<% if (TroubleConstants.ACTION_BRWSE_LOGS.equals(action) && names.size() > 0) { %>
<form method="post" action="<%= TroubleConstants.SRVLT_AGENT %>"><%= hidden %>
<input type="hidden" name="<%= TroubleConstants.ACTION_KEY %>" value="<%= TroubleConstants.ACTION_DOWNLOAD_LOGS %>">
<% for (int i = 0; i < names.size(); i++) { %>
<input type="checkbox" name="<%= TroubleConstants.FORM_CHKBOX + i %>"> <%= h.escapeInput(names.elementAt(i)) %>.zip<br>
<% } %>
<input type="submit" value="Download logs">
</form>
<% } %>
<p><a href="<%= TroubleConstants.SRVLT_AGENT %>?SCREEN=<%= TroubleConstants.SCREEN_DIALOG_WINDOW %>&amp;STATE=<%= TroubleConstants.STATE_INIT %>&amp;<%= DialogConstants.ACTION_KEY %>=<%= DialogConstants.ACTION_PING_SERVER %>" target="_blank"><%= TroubleConstants.LABEL_PING_SERVER %></a></p>
<p><a href="<%= TroubleConstants.SRVLT_AGENT %>?SCREEN=<%= TroubleConstants.SCREEN_LOGIN %>">Home</a></p>
</body>
</html>
