<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- License.do: where the session filter sends the administrator while the licence blocks the program --%>
<c:set var="licence" value="<%= com.valdador.pwfl.license.LicenseAccessor.getInstance() %>"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1>Licence</h1>
  <p class="message error">The program is blocked: it holds no valid licence.</p>
  <c:if test="${not empty licence.errorText}"><p><c:out value="${licence.errorText}"/></p></c:if>
  <p><a href="${pageContext.request.contextPath}/Logout.do">Log out</a></p>
</body>
</html>
