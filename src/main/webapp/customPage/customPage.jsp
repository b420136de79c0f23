<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- CustomPage.do: the HTML fragment that the program put into the session (CustomPageController). --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>${htmlFragment}</body>
</html>
