<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${viewName}"/></h1><p><c:out value="${viewDescription}"/></p>
<ul><c:forEach var="m" items="${menu}"><li><a href="${pageContext.request.contextPath}<c:out value="${m.linkPath}"/>"><c:out value="${m.label}"/></a></li></c:forEach></ul>
<p><c:out value="${iMaxPageSize}"/></p>
<table><c:forEach var="r" items="${alResult}"><tr><td><a href="${pageContext.request.contextPath}<c:out value="${r.searchLink}"/>"><c:out value="${r.processId}"/></a></td>
<c:forEach var="v" items="${r.alVariables}"><td><c:out value="${v.value}"/></td></c:forEach></tr></c:forEach></table>
</body></html>
