<%@ page contentType="text/html; charset=UTF-8" %><%-- the signed-in user's frameset: the menu and the details --%>
<html>
<head><title>Solravio</title></head>
<frameset cols="25%,*">
  <frame name="contentsFrame" src="menu">
  <frame name="detailsFrame" src="welcome_page">
</frameset>
</html>
