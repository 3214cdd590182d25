<%@ page contentType="text/html; charset=UTF-8" %><%-- ends the session and goes back to the guest's index --%><%
    session.invalidate();
    response.sendRedirect("guest_index");
%>
