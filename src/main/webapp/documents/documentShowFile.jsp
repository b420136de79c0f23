<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The page of DocumentShowController (documents/{fileId}/show.do, showForActivity.do, showByLink.do): the file's
     content comes from ShowFileServlet (/api/documents/get/...), by file id or by GUID, in a sandboxed frame when
     the controller says so (sandbox). --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:choose>
  <c:when test="${success}">
    <h1><c:out value="${originalFilename}"/></h1>
    <c:url var="content" value="/api/documents/get/file">
      <c:if test="${showByLink}"><c:param name="guid" value="${guid}"/></c:if>
      <c:if test="${not showByLink}"><c:param name="fileId" value="${fileId}"/><c:param name="processId" value="${processId}"/><c:param name="activityId" value="${activityId}"/></c:if>
    </c:url>
    <c:choose>
      <c:when test="${sandbox}"><iframe sandbox src="${content}" style="width:100%;height:85vh;border:0"></iframe></c:when>
      <c:otherwise><iframe src="${content}" style="width:100%;height:85vh;border:0"></iframe></c:otherwise>
    </c:choose>
    <p><a href="${content}">Download</a>
      <c:if test="${oneDrivePreviewAvailable}"> | Office 365</c:if>
      <c:if test="${googleDocsPreviewAvailable}"> | Google Docs</c:if></p>
  </c:when>
  <c:otherwise><p class="message error"><c:out value="${errorMessage}"/></p></c:otherwise>
</c:choose>
</body></html>
