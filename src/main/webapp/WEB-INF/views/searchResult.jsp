<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1><c:out value="${viewName}"/></h1><p><c:out value="${viewDescription}"/></p>
<ul><c:forEach var="v" items="${searchVariable}"><li><c:out value="${v.name}"/> = <c:out value="${v.value}"/></li></c:forEach></ul>
<table><c:forEach var="t" items="${alResult}"><tr><td><c:out value="${t.processName}"/></td>
<td><a href="${pageContext.request.contextPath}/ProcesActivity.do?processKey=${t.processKey}&amp;activityId=${t.activityId}"><c:out value="${t.activityName}"/></a></td></tr></c:forEach></table>
</body></html>
