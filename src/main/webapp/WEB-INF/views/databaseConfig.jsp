<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- DatabaseConfig.do: the embedded database's setup (DatabaseSetupFilter.InitDatabaseController). Keep the
     embedded database, or give a standalone PostgreSQL connection, which is tested and saved for the next start. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>Database setup</title></head>
<body>
  <h1>Database setup</h1>
  <p id="result" class="message" style="display:none"></p>
  <form id="embedded" method="post" action="${pageContext.request.contextPath}/api/init/database/embedded">
    <p><button type="submit">Keep the embedded database</button></p>
  </form>
  <form id="standalone" method="post" action="${pageContext.request.contextPath}/api/init/database/standalone">
    <p><label>Host <input name="host" value="localhost"></label></p>
    <p><label>Port <input name="port" type="number" value="5432"></label></p>
    <p><label>Database <input name="name"></label></p>
    <p><label>User <input name="user"></label></p>
    <p><label>Password <input name="password" type="password"></label></p>
    <p><button type="submit">Use this database</button></p>
  </form>
  <script>
    function show(text) {
      var result = document.getElementById('result');
      result.textContent = text;
      result.style.display = 'block';
    }
    document.getElementById('embedded').addEventListener('submit', function (e) {
      e.preventDefault();
      fetch(e.target.action, {method: 'POST', credentials: 'same-origin'}).then(function (r) {
        if (r.ok) window.location = '${pageContext.request.contextPath}/Login.do';
        else show('Setup failed (' + r.status + ')');
      });
    });
    document.getElementById('standalone').addEventListener('submit', function (e) {
      e.preventDefault();
      var connection = Object.fromEntries(new FormData(e.target));
      connection.port = Number(connection.port);
      fetch(e.target.action, {method: 'POST', credentials: 'same-origin',
          headers: {'Content-Type': 'application/json', 'Accept': 'application/json'}, body: JSON.stringify(connection)})
        .then(function (r) { return r.ok ? r.json() : {failed: r.status}; })
        .then(function (v) {
          show(v.failed ? 'Setup failed (' + v.failed + ')'
            : !v.success ? 'The database refused the connection'
            : v.restarting ? 'Saved; the program restarts' : 'Saved; restart the program to use this database');
        });
    });
  </script>
</body>
</html>
