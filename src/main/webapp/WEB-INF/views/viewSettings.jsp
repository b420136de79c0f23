<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>Settings of <c:out value="${sessionScope.username}"/></h1>
<form method="post" action="${pageContext.request.contextPath}/ShowViewSettings.do?change=1">
  <label>Language <select name="language"><c:forTokens var="l" items="${supportedLangs}" delims=";"><option <c:if test="${l == userViewConfForm.language}">selected</c:if>><c:out value="${l}"/></option></c:forTokens></select></label>
  <label>Page size <input name="pageSize" value="<c:out value="${userViewConfForm.pageSize}"/>"/></label>
  <label>Default view <input name="defaultView" value="<c:out value="${userViewConfForm.defaultView}"/>"/> <c:out value="${userViewConfForm.defaultViewName}"/></label>
  <input type="hidden" name="template" value="<c:out value="${userViewConfForm.template}"/>"/>
  <input type="hidden" name="notifs" value="<c:out value="${userViewConfForm.notifs}"/>"/>
  <input type="hidden" name="emails" value="<c:out value="${userViewConfForm.emails}"/>"/>
  <button type="submit">Save</button>
</form>
</body></html>
