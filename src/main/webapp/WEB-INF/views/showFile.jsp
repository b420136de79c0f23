<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:url var="content" value="/api/documents/get/file.${extension}">
  <c:param name="fileId" value="${fileId}"/><c:param name="processId" value="${processId}"/><c:param name="activityId" value="${activityId}"/>
</c:url>
<iframe sandbox src="${content}" style="width:100%;height:90vh;border:0"></iframe>
<p><a href="${content}">Download</a></p>
</body></html>
