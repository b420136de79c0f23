<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Second login factor</title></head>
<body>
  <h1>Second login factor</h1>
  <c:if test="${not empty requestScope.message}"><p class="message"><c:out value="${requestScope.message}"/></p></c:if>
  <p>User <c:out value="${sessionScope.username}"/>: enter the code (<c:out value="${mfaMethod}"/>).</p>
  <c:if test="${mfaMethod == 'EMAIL'}">
    <form method="post" action="${pageContext.request.contextPath}/api/mfa/email/send">
      <p><button type="submit">Send me a code</button></p>
    </form>
    <form method="post" action="${pageContext.request.contextPath}/api/mfa/email/verify">
      <p><label>Code <input name="code" autocomplete="one-time-code" autofocus></label></p>
      <p><button type="submit">Log in</button></p>
    </form>
  </c:if>
</body>
</html>
