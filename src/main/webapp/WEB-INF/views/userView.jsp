<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Search view <c:out value="${viewId}"/></h1>
<h2>Shared with</h2><ul><c:forEach var="s" items="${alSharedUser}"><li><c:out value="${s.shareUserId}"/></li></c:forEach></ul>
<h2>Distinguished variables</h2><ul><c:forEach var="v" items="${alVariableDistinguish}"><li><c:out value="${v}"/></li></c:forEach></ul>
<h2>Comparators</h2><ul><c:forEach var="v" items="${comparators}"><li><c:out value="${v}"/></li></c:forEach></ul>
</body></html>
