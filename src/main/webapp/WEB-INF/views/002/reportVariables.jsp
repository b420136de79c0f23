<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty message}"><p class="message ${messageType}"><c:out value="${message}"/></p></c:if>
<h1>Report <c:out value="${reportName}"/></h1>
<p>Variables: <c:out value="${VariableCount}"/></p>
<ul><c:forEach var="v" items="${alUserViews}"><li><c:out value="${v.viewName}"/></li></c:forEach></ul>
<table><c:forEach var="v" items="${alReportVariables}"><tr><td><c:out value="${v.name}"/></td><td><c:out value="${v.viewname}"/></td><td><c:out value="${v.sortType}"/></td></tr></c:forEach></table>
</body></html>
