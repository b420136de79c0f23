<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- AddingDocumentFromDisk.do: the document classes the user may add a document of, for the activity given --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Add a document from disk</title></head>
<body>
  <h1>Add a document from disk</h1>
  <c:if test="${not empty message}"><p class="message ${messageType}"><c:out value="${message}"/></p></c:if>
  <p>Process: <c:out value="${processId}"/>, activity: <c:out value="${activityId}"/></p>
  <table>
    <tr><th>Id</th><th>Document class</th><th>Description</th></tr>
    <c:forEach var="dc" items="${alDocClasses}">
      <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc.name}"/></td><td><c:out value="${dc.description}"/></td></tr>
    </c:forEach>
  </table>
</body>
</html>
