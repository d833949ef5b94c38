<%@ page contentType="text/html;charset=UTF-8" import="com.hp.nis.agent.web.constants.Constants" %>
<html>
<head><title>Agent Settings</title></head>
<body>
<h2>Agent Settings</h2>
<ul>
  <li><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_AGENT_IDENTITY %>&amp;STATE=<%= Constants.STATE_INIT %>">Agent Identity</a></li>
  <li><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_AGENT_CONNECTION %>&amp;STATE=<%= Constants.STATE_INIT %>">Agent Connection</a></li>
  <li><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_AGENT_CREDENTIALS %>&amp;STATE=<%= Constants.STATE_INIT %>">Agent Credentials</a></li>
  <li><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_TROUBLESHOOTING %>&amp;STATE=<%= Constants.STATE_INIT %>">Troubleshooting</a></li>
</ul>
<p><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_LOGOUT %>">Log out</a></p>
</body>
</html>
