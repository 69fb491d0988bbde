<%@ page trimDirectiveWhitespaces="true" %><%
	new com.dalraria.DEXT5GZipHandler().Process(request, response, application);
%>
