<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Sharing of search view <c:out value="${param.viewId}"/></h1>
<ul><c:forEach var="s" items="${alSharedUser}"><li><c:out value="${s.shareUserId}"/> <c:if test="${s.isGroup}">(group)</c:if></li></c:forEach></ul>
</body></html>
