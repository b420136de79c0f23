<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ShowDocuments.do: the documents of a process (its DocIds variable), newest first, and which buttons the user gets --%>
<c:if test="${not empty requestScope.message}"><p class="message"><c:out value="${requestScope.message}"/></p></c:if>
<table>
  <c:forEach var="f" items="${alFiles}">
    <tr><td><a href="${pageContext.request.contextPath}/documents/${f.extendedDocumentData.LFileId}/show.do?processId=${processId}&amp;activityId=${activityId}"><c:out value="${f.extendedDocumentData.org_name}"/></a></td>
      <td><c:out value="${f.extendedDocumentData.SDocumentDate}"/></td></tr>
  </c:forEach>
</table>
<c:if test="${Release == 'true'}"><p><a href="${pageContext.request.contextPath}/AddingDocumentFromDisk.do?processId=${processId}&amp;activityId=${activityId}">+</a></p></c:if>
<c:if test="${bRewriteIdxFromDocToProcess}"><p data-docs="${rewriteIdxDocIds}"></p></c:if>
