<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Calendar <c:out value="${month}"/></h1>
<p><a href="?year=${previousMonth.year}&amp;month=${previousMonth.monthValue}">&lt;</a> <a href="?year=${nextMonth.year}&amp;month=${nextMonth.monthValue}">&gt;</a></p>
<table><c:forEach var="d" items="${days}"><tr><th><c:out value="${d.key}"/></th><td><c:forEach var="t" items="${d.value}"><a href="${pageContext.request.contextPath}/ProcesActivity.do?processKey=${t.processKey}&amp;activityId=${t.activityId}"><c:out value="${t.activityName}"/></a> </c:forEach></td></tr></c:forEach></table>
</body></html>
