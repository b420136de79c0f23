<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Protection of document class <c:out value="${docclassId}"/></h1>
<ul><c:forEach var="p" items="${lConditionalProtectionTables}"><li><c:out value="${p.userId}"/> <c:if test="${p.isGroup}">(group)</c:if>: <c:out value="${p.condition}"/></li></c:forEach></ul>
</body></html>
