<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- ProcessActivityMobile.do: the task could not be opened (message says why) --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><meta name="viewport" content="width=device-width, initial-scale=1"><title>PlusWorkflow</title></head><body>
<p id="message" class="<c:out value="${messageType}"/>"><c:out value="${requestScope.message}"/></p>
<p><a href="ShowWorkList.do">Back to the task list</a></p>
</body></html>
