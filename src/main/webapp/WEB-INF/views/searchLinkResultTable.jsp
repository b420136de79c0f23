<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- the result table of SearchLinks.do (alone for tableRequest=true): one row a document, its class, the shown link indexes --%>
<p><c:out value="${iMaxPageSize}"/></p>
<table id="task">
  <tr><th>Lp.</th><th></th><c:forEach var="i" items="${alIndecies}"><th><c:out value="${i.translatedIndexName}"/></th></c:forEach></tr>
  <c:forEach var="d" items="${alDocuments}" varStatus="s">
    <tr><td>${iOffset + s.index + 1}</td>
      <td><a href="${pageContext.request.contextPath}/documents/${d.LFileId}/show.do"><c:out value="${d.LDocClassName}"/></a></td>
      <c:forEach var="i" items="${alIndecies}"><td><c:forEach var="v" items="${d.alIndecies}"><c:if test="${v.id == i.id}"><c:out value="${v.value}"/></c:if></c:forEach></td></c:forEach>
    </tr>
  </c:forEach>
</table>
