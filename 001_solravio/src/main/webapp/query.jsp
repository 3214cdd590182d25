<%@ page contentType="text/html; charset=UTF-8" %><%-- q, s (selection pop-up) and print: the view page of the request --%><%
    com.solravio.query.ContainerFactory.createContainer(pageContext).render();
%>
