<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib uri="/WEB-INF/solravio.tld" prefix="be" %><%-- the details frame's first page --%>
<html>
<be:head title="Solravio"/>
<body>
<be:clearSession/>
<h2><be:message>{{{Welcome}}}</be:message></h2>
<ul>
<be:query id="view" query="table"><li><a href="q?_q_=<$ queryId $>"><$ displayName $>: <$ title $></a></li>
</be:query>
</ul>
<% request.setAttribute("locales", new java.util.Locale[] { request.getLocale() }); %>
<p><be:iterate id="locale" name="locales">Language: <$ displayLanguage $></be:iterate></p>
</body>
</html>
