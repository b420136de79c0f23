<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<c:if test="${not empty requestScope.message}"><p class="message ${messageType}"><c:out value="${requestScope.message}"/></p></c:if>
<h1>User <c:out value="${sessionScope.username}"/></h1>
<p><c:out value="${userDataForm.userFirstName} ${userDataForm.userLastName}, ${userDataForm.userEmail}"/></p>
</body></html>
