<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty message}"><p class="message ${messageType}"><c:out value="${message}"/></p></c:if>
<h1><c:out value="${processName}"/>: <c:out value="${activityName}"/></h1>
<p><c:out value="${activityDescription}"/> (<c:out value="${activityState}"/>)</p>
<form method="post" action="${pageContext.request.contextPath}/AcceptActivity.do">
  <input type="hidden" name="processId" value="<c:out value="${processKey}"/>"/>
  <input type="hidden" name="activityId" value="<c:out value="${activityId}"/>"/>
  <table><c:forEach var="v" items="${variables}"><tr><th><c:out value="${v.key}"/></th><td><c:out value="${v.value}"/></td></tr></c:forEach></table>
  <button type="submit">Accept</button>
</form>
</body></html>
