<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- License.do: where the session filter sends the administrator while the licence blocks the program. The
     restrictions of the licence in force come from LicenseRestrictions; a file is read by LicensePreview and,
     when it can be loaded, installed by LicenseLoad. --%>
<c:set var="licence" value="<%= com.valdador.pwfl.license.LicenseAccessor.getInstance() %>"/>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>PlusWorkflow</title></head>
<body>
  <h1>Licence</h1>
  <p class="message error">The program is blocked: it holds no valid licence.</p>
  <c:if test="${not empty licence.errorText}"><p><c:out value="${licence.errorText}"/></p></c:if>
  <h2>Licence in force</h2>
  <ul id="restrictions"></ul>
  <h2>Load a licence</h2>
  <form id="preview" method="post" enctype="multipart/form-data"
        action="${pageContext.request.contextPath}/com.valdador.pwfl.servlet.LicensePreview.customServlet">
    <p><label>Licence file <input name="file" type="file"></label> <button type="submit">Read</button></p>
  </form>
  <p id="answer" class="message" style="display:none"></p>
  <ul id="limits"></ul>
  <p><button id="load" type="button" style="display:none">Load this licence</button></p>
  <p><a href="${pageContext.request.contextPath}/Logout.do">Log out</a></p>
  <script>
    var servlets = '${pageContext.request.contextPath}/com.valdador.pwfl.servlet.';
    function post(url, body) {
      return fetch(url, {method: 'POST', body: body, credentials: 'same-origin'}).then(function (r) { return r.json(); });
    }
    function message(text) {
      var p = document.getElementById('answer');
      p.textContent = text || '';
      p.style.display = text ? 'block' : 'none';
    }
    function list(id, rows) {
      var ul = document.getElementById(id);
      ul.innerHTML = '';
      rows.forEach(function (row) {
        var li = document.createElement('li');
        li.textContent = row.type ? row.type + ': ' + row.value : row.filename || row.filesize + ' B';
        ul.appendChild(li);
      });
    }
    post(servlets + 'LicenseRestrictions.customServlet').then(function (a) {
      list('restrictions', a.data.length ? a.data : [{filename: 'none'}]);
    });
    document.getElementById('preview').addEventListener('submit', function (e) {
      e.preventDefault();
      post(e.target.action, new FormData(e.target)).then(function (a) {
        list('limits', a.data || []);
        message(a.errortext);
        document.getElementById('load').style.display = a.canBeLoaded ? 'inline' : 'none';
      });
    });
    document.getElementById('load').addEventListener('click', function () {
      post(servlets + 'LicenseLoad.customServlet').then(function (a) {
        if (a.success) {
          window.location = '${pageContext.request.contextPath}/';
        } else {
          message(a.errortext);
        }
      });
    });
  </script>
</body>
</html>
