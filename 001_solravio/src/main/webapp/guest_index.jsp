<%@ page contentType="text/html; charset=UTF-8" %><%-- the frameset for a guest, who has not signed in --%>
<html>
<head><title>Solravio</title></head>
<frameset cols="25%,*">
  <frame name="contentsFrame" src="menu">
  <frame name="detailsFrame" src="welcome_page">
</frameset>
</html>
