<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- SearchLinks.do: the documents of the chosen classes of a link (set) whose connected indexes hold the searched values --%>
<!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>PlusWorkflow</title></head><body>
<h1><c:out value="${linkName}"/></h1>
<jsp:include page="searchLinkResultTable.jsp"/>
</body></html>
