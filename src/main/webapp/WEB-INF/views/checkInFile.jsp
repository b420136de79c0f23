<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Check in a new version of document <c:out value="${checkInFileForm.documentId}"/> (file <c:out value="${checkInFileForm.fileId}"/>)</h1>
<form method="post" enctype="multipart/form-data" action="${pageContext.request.contextPath}/CheckInFileSubmit.do">
<input type="hidden" name="fileId" value="<c:out value='${checkInFileForm.fileId}'/>"/>
<input type="hidden" name="documentId" value="<c:out value='${checkInFileForm.documentId}'/>"/>
<input type="hidden" name="docclassId" value="<c:out value='${checkInFileForm.docclassId}'/>"/>
<input type="hidden" name="processId" value="<c:out value='${checkInFileForm.processId}'/>"/>
<input type="hidden" name="activityId" value="<c:out value='${checkInFileForm.activityId}'/>"/>
<input type="hidden" name="forward" value="<c:out value='${checkInFileForm.forward}'/>"/>
<input type="file" name="theFile"/> <input type="text" name="comment"/> <input type="submit"/>
</form>
</body></html>
