<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Indexes of document class <c:out value="${docclassId}"/> <c:out value="${archiveName}"/></h1>
<table><tr><th>Id</th><th>Name</th><th>Description</th><th>Type</th></tr>
<c:forEach var="i" items="${alIndecies}"><tr><td><c:out value="${i.id}"/></td><td><c:out value="${i.indexName}"/></td><td><c:out value="${i.indexDescription}"/></td><td><c:out value="${i.indexType}"/></td></tr></c:forEach></table>
</body></html>
