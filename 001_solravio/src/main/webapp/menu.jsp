<%@ page contentType="text/html; charset=UTF-8" %><%-- the menu frame: the menu of the user's roles, and login or logout --%>
<html>
<head><title>Menu</title><base target="detailsFrame"></head>
<body>
<%
    com.solravio.menu.MenuBuilder2.renderMenu(com.solravio.core.SqlUtil.getDatabaseSession(application, request),
            request, application, out);
%>
<p>
<% if (request.getRemoteUser() == null) { %><a href="login" target="detailsFrame">login</a>
<% } else { %><%= com.solravio.core.SqlUtil.escape(request.getRemoteUser(), null) %>: <a href="logout" target="_top">logout</a><% } %>
</p>
</body>
</html>
