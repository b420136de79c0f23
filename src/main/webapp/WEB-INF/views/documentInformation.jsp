<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Document <c:out value="${documentData}"/></h1>
<ul><c:forEach var="i" items="${indices}"><li><c:out value="${i}"/></li></c:forEach></ul>
<h2>Versions</h2>
<ul><c:forEach var="v" items="${versions}"><li><c:out value="${v.version}"/> <a href="<c:out value='${documentLinkTemplate}'/><c:out value='${v.fileid}'/>"><c:out value="${v.fileid}"/></a></li></c:forEach></ul>
</body></html>
