<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Tasks of <c:out value="${sessionScope.username}"/></h1>
<table><tr><th>Process</th><th>Task</th><th>State</th><th>Since</th></tr>
<c:forEach var="t" items="${workList}"><tr><td><c:out value="${t.processName}"/></td>
<td><a href="${pageContext.request.contextPath}/ProcesActivity.do?processKey=${t.processKey}&amp;activityId=${t.activityId}"><c:out value="${t.activityName}"/></a></td>
<td><c:out value="${t.state}"/></td><td><c:out value="${t.since}"/></td></tr></c:forEach></table>
</body></html>
