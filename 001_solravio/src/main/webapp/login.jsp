<%@ page contentType="text/html; charset=UTF-8" %><%-- the container's sign-in form (FORM login) --%>
<html>
<head><title>Login</title></head>
<body>
<% if (request.getParameter("error") != null) { %><p class="error">Wrong user name or password.</p><% } %>
<form id="formPropertyInspector" method="POST" action="j_security_check">
  <table>
    <tr><td>User</td><td><input type="text" name="j_username"></td></tr>
    <tr><td>Password</td><td><input type="password" name="j_password"></td></tr>
  </table>
  <input type="submit" value="Login">
</form>
<p><a href="guest_index" target="_top">Enter as a guest</a></p>
</body>
</html>
