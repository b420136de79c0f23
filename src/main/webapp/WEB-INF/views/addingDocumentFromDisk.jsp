<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="html" uri="http://struts.apache.org/tags-html" %>
<%-- AddingDocumentFromDisk.do: the document classes the user may add a document of, for the activity given, and the
     upload form of UploadFile.do (strutsUploadForm; html:form writes the token the action checks) --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Add a document from disk</title></head>
<body>
  <h1>Add a document from disk</h1>
  <c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
  <p>Process: <c:out value="${processId}"/>, activity: <c:out value="${activityId}"/></p>
  <table>
    <tr><th>Id</th><th>Document class</th><th>Description</th></tr>
    <c:forEach var="dc" items="${alDocClasses}">
      <tr><td><c:out value="${dc.id}"/></td><td><c:out value="${dc.name}"/></td><td><c:out value="${dc.description}"/></td></tr>
    </c:forEach>
  </table>
  <html:form action="/UploadFile" method="post" enctype="multipart/form-data">
    <input type="hidden" name="processKey" value="<c:out value="${processId}"/>">
    <input type="hidden" name="activityId" value="<c:out value="${activityId}"/>">
    <p><label>Document class
      <select name="docclassId">
        <c:forEach var="dc" items="${alDocClasses}"><option value="${dc.id}"><c:out value="${dc.name}"/></option></c:forEach>
      </select></label></p>
    <p><label>File <input type="file" name="theFile"></label></p>
    <p><label>Description <input type="text" name="description"></label></p>
    <%-- read by UploadFileAction: index id and value joined by %253D, pairs joined by %2526 --%>
    <p><label>Index values (<code>id%253Dvalue%2526id%253Dvalue</code>) <input type="text" name="values"></label></p>
    <p><label><input type="checkbox" name="asNewVersion"> As a new version of the document with the same index values</label></p>
    <p><input type="submit" value="Add"></p>
  </html:form>
</body>
</html>
