<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The page of the global forwards welcome, showMessage, showErrorMessage, showError, failure and disconnect:
     it shows the message that the action put into the request (failure without one: that the action failed),
     or the login link once the session is gone. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1>PlusWorkflow</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <c:if test="${not empty errorMessage}"><p class="message error"><c:out value="${errorMessage}"/></p></c:if>
  <c:if test="${param.failed and empty requestScope.message and empty errorMessage}"><p class="message error">The action failed.</p></c:if>
  <c:if test="${empty sessionScope.username}"><p><a href="${pageContext.request.contextPath}/Login.do">Log in</a></p></c:if>
</body>
</html>
