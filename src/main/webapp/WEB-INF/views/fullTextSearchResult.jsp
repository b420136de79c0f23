<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${fraza}"/> (<c:out value="${trafienia}"/>)</h1>
<table><tr><th>Class</th><th>Score</th><th>Extract</th><th></th></tr>
<c:forEach var="r" items="${wyniki_szukania}"><tr><td><c:out value="${r.class_name}"/></td><td><c:out value="${r.score}"/></td>
<%-- the extract is the document's text, escaped, with the phrase in the <strong> that FullTextSearchResultAction puts around it --%>
<td>${fn:replace(fn:replace(fn:escapeXml(r.extract), '&lt;strong&gt;', '<strong>'), '&lt;/strong&gt;', '</strong>')}</td>
<td><a href="${pageContext.request.contextPath}/ShowFileAction.do?${r.hidden_document_link}">Open</a></td></tr></c:forEach></table>
</body></html>
