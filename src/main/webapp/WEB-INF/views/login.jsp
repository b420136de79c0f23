<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Log in</h1>
<form method="post" action="${pageContext.request.contextPath}/com.talrarex.servlet.authorization.UserAuthorizationServlet.customServlet">
  <input type="hidden" name="redirectUrl" value="<c:out value="${redirectUrl}"/>"/>
  <label>User <input name="username"/></label>
  <label>Password <input type="password" name="password"/></label>
  <label>Domain <select name="domainId"><option value="plusworkflow">plusworkflow</option>
    <c:forEach var="d" items="${alDomains}"><option value="<c:out value="${d.id}"/>"><c:out value="${d.domainName}"/></option></c:forEach></select></label>
  <button type="submit">Log in</button>
</form>
</body></html>
