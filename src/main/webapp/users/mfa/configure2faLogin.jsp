<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Second login factor</title></head>
<body>
  <h1>Second login factor</h1>
  <c:if test="${not empty requestScope.message}"><p class="message"><c:out value="${requestScope.message}"/></p></c:if>
  <p>User <c:out value="${sessionScope.username}"/> has no second login factor set up yet.</p>
  <form method="post" action="${pageContext.request.contextPath}/api/mfa/method">
    <input type="hidden" name="method" value="EMAIL">
    <p><button type="submit">Use a code sent by e-mail</button></p>
  </form>
</body>
</html>
