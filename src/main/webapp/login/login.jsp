<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="spring" uri="http://www.springframework.org/tags" %>
<%-- The login page that LoginController (Login.do, LoginManual.do) shows: the domains, the message and the
     address to go to after login come from the controller as request attributes. The form signs in through
     the authentication API (/api/authentication/login). --%>
<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>PlusWorkflow</title>
</head>
<body>
  <h1>PlusWorkflow</h1>
  <c:if test="${not empty requestScope.message}"><p class="message"><c:out value="${requestScope.message}"/></p></c:if>
  <p id="error" class="message" style="display:none"></p>
  <c:if test="${not hideLoginForm}">
    <form id="login" method="post" action="${pageContext.request.contextPath}/api/authentication/login">
      <p><label>User name <input name="userName" autofocus></label></p>
      <p><label>Password <input name="password" type="password"></label></p>
      <c:if test="${setDomain == 'TRUE'}">
        <p><label>Domain
          <select name="domainId">
            <option value="">PlusWorkflow</option>
            <c:forEach var="domain" items="${alDomains}">
              <option value="${domain.id}"><c:out value="${domain.domainName}"/></option>
            </c:forEach>
          </select></label></p>
      </c:if>
      <p><button type="submit">Log in</button></p>
    </form>
  </c:if>
  <script>
    document.getElementById('login') && document.getElementById('login').addEventListener('submit', function (e) {
      e.preventDefault();
      var form = e.target, body = new URLSearchParams(new FormData(form));
      if (!body.get('domainId')) body.delete('domainId');
      fetch(form.action, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (r) {
        if (r.ok) {
          window.location = '${pageContext.request.contextPath}<spring:escapeBody htmlEscape="false" javaScriptEscape="true">${redirectUrl}</spring:escapeBody>';
        } else {
          var error = document.getElementById('error');
          error.textContent = 'Login failed (' + r.status + ')';
          error.style.display = 'block';
        }
      });
    });
  </script>
</body>
</html>
