<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SearchDocClasses.do: the documents of the document class (docclassId) that the search found, with the shown indexes --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1><c:out value="${archiveName}"/></h1>
  <p>docclassId: <span id="docclassId"><c:out value="${docclassId}"/></span>,
     found: <span id="found"><c:out value="${iMaxPageSize}"/></span>, page size: <c:out value="${iPageSize}"/>,
     delete: <c:out value="${canDelete}"/>, print: <c:out value="${canPrint}"/></p>
  <table id="documents" border="1">
    <tr><th>File</th><th>Description</th><th>Owner</th>
      <c:forEach var="i" items="${alIndecies}"><th><c:out value="${i.indexName}"/></th></c:forEach></tr>
    <c:forEach var="d" items="${alDocuments}">
      <tr>
        <td><c:out value="${d.LFileId}"/></td>
        <td><c:out value="${d.description}"/></td>
        <td><c:out value="${d.owner}"/></td>
        <c:forEach var="i" items="${alIndecies}"><td><c:out value="${d.getIndexValue(i.id)}"/></td></c:forEach>
      </tr>
    </c:forEach>
  </table>
</body>
</html>
