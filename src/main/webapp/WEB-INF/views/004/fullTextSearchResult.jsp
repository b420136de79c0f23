<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${fraza}"/> (<c:out value="${trafienia}"/>)</h1>
<table><tr><th>Class</th><th>Score</th><th>Extract</th><th></th></tr>
<c:forEach var="r" items="${wyniki_szukania}"><tr><td><c:out value="${r.class_name}"/></td><td><c:out value="${r.score}"/></td>
<td><c:out value="${r.extract}"/></td>
<td><a href="${pageContext.request.contextPath}/ShowFileAction.do?${r.hidden_document_link}">Open</a></td></tr></c:forEach></table>
</body></html>
