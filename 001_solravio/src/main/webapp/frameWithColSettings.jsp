<%@ page contentType="text/html; charset=UTF-8" %><%-- the column settings operation of a view beside the view itself --%>
<html>
<head><title>Column settings</title></head>
<frameset rows="50%,*">
  <frame name="paramFrame" src="o?<%= com.solravio.core.SqlUtil.escape(request.getQueryString(), null) %>">
  <frame name="queryFrame" src="q?_q_=<%= java.net.URLEncoder.encode(String.valueOf(request.getParameter("_cs_q_")), "UTF-8") %>">
</frameset>
</html>
