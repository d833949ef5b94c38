<%@ page contentType="text/html;charset=UTF-8" session="false"
    import="com.hp.nis.agent.web.constants.Constants, com.hp.nis.agent.web.screen.error.ErrorResultBean" %>
<% ErrorResultBean eBean = (ErrorResultBean) request.getAttribute(Constants.OUTPUT); %>
<html>
<head><title><%= eBean.getTitle() %></title></head>
<body>
<h2><%= eBean.getTitle() %></h2>
<p><%= eBean.getErrorMsg() %></p>
<% if (eBean.isHomeBton()) { %>
<p><a href="<%= Constants.SRVLT_AGENT %>?SCREEN=<%= Constants.SCREEN_LOGIN %>">Home</a></p>
<% } %>
</body>
</html>
