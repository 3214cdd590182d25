<%@ page contentType="text/html; charset=UTF-8" %><%-- o and no: the form of an operation, and its execution --%><%
    new com.solravio.operation.FormEmitter(request, pageContext, new com.solravio.web.html.HtmlFormPropertyInspector()).generate();
%>
