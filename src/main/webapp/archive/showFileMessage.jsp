<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ShowFileController's message (ShowDocumentFromArchive.do) when no document can be shown. --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<p class="message ${messageType}"><c:out value="${message}"/></p>
</body></html>
