/*
 * Renders the maintenance page as HTML: a head with icons and stylesheets under the context path,
 * a stylesheet whose skin the browser picks from localStorage, the model's status text, and a
 * script that polls the context root every 5 seconds. The page reloads when a poll returns 200, or
 * returns 503 with an etag header that differs from the etag written into the page. renderMap
 * unpacks a parameter map and delegates to render.
 */
package gg.jte.generated.precompiled.maintenance;

public final class JtemaintenanceGenerated {
	public static final String JTE_NAME = "maintenance/maintenance.jte";
	public static final int[] JTE_LINE_INFO = {0,0,2,2,2,2,13,13,13,13,13,14,14,14,14,16,16,16,16,17,17,17,17,20,20,20,27,27,27,27,29,29,29,36,36,36,38,44,47,47,47,54,54,54,2,3,4,4,4,4};
	/**
	 * Writes literal markup and user values strictly in document order; before each user value,
	 * setContext tells the output where that value lands (attribute, script or element text) so it
	 * is escaped for that place. A null model throws at model.status().
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String contextPath, String etag, com.valdador.pwfl.webapp.maintenance.MaintenanceStatus model) {
		jteOutput.writeContent("\r\n<!DOCTYPE html>\r\n<html lang=\"en\">\r\n\r\n<head>\r\n    <meta charset=\"utf-8\">\r\n    <title>PlusWorkflow</title>\r\n\r\n    <link rel=\"icon\" href=\"");
		jteOutput.setContext("link", "href");
		jteOutput.writeUserContent(contextPath);
		// Clearing the attribute after the value returns the output to plain tag context before
		// the literal text resumes.
		jteOutput.setContext("link", null);
		jteOutput.writeContent("/resources/images/plusworkflow_logo.png\" type=\"image/x-icon\"/>\r\n    <link rel=\"shortcut icon\" href=\"");
		jteOutput.setContext("link", "href");
		jteOutput.writeUserContent(contextPath);
		jteOutput.setContext("link", null);
		jteOutput.writeContent("/resources/images/plusworkflow_logo.png\"/>\r\n\r\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"");
		jteOutput.setContext("link", "href");
		jteOutput.writeUserContent(contextPath);
		jteOutput.setContext("link", null);
		jteOutput.writeContent("/style/style.css\"/>\r\n    <link rel=\"stylesheet\" type=\"text/css\" href=\"");
		jteOutput.setContext("link", "href");
		jteOutput.writeUserContent(contextPath);
		jteOutput.setContext("link", null);
		jteOutput.writeContent("/style/site.css\"/>\r\n    <script type=\"text/javascript\">\r\n        let skinPath = localStorage.getItem('skinPath') || 'pwfl_blue.css';\r\n        document.write(\"<link rel='stylesheet' type='text/css' href='");
		// Here contextPath is written inside a JavaScript string that builds a link tag, so script
		// context applies rather than an href attribute.
		jteOutput.setContext("script", null);
		jteOutput.writeUserContent(contextPath);
		jteOutput.writeContent("/resources/css/\" + skinPath + \"'/>\");\r\n    </script>\r\n</head>\r\n\r\n<body id=\"maintenance-body\" class=\"dvnt-body1\">\r\n<div id=\"maintenance-body-container\">\r\n    <div id=\"maintenance-login\">\r\n        <img alt=\"logo\" src=\"");
		jteOutput.setContext("img", "src");
		jteOutput.writeUserContent(contextPath);
		jteOutput.setContext("img", null);
		jteOutput.writeContent("/resources/images/plusworkflow_color_full.png\">\r\n        <div id=\"maintenance\">\r\n            ");
		jteOutput.setContext("div", null);
		// The status text becomes the content of the maintenance div.
		jteOutput.writeUserContent(model.status());
		jteOutput.writeContent("\r\n        </div>\r\n    </div>\r\n</div>\r\n\r\n<script>\r\n    setInterval(async () => {\r\n        const resp = await fetch(\"");
		jteOutput.setContext("script", null);
		jteOutput.writeUserContent(contextPath);
		jteOutput.writeContent("/\");\r\n\r\n        ");
		jteOutput.writeContent("\n        if (resp.status === 200) {\r\n            window.location.reload();\r\n            return;\r\n        }\r\n\r\n        ");
		// For example, a page rendered with etag "a" reloads on a 503 carrying etag "b". It stays
		// put if the 503 carries "a" or has no etag header.
		jteOutput.writeContent("\n        if (resp.status === 503) {\r\n            const header = resp.headers.get(\"etag\");\r\n            if (header && header != \"");
		jteOutput.setContext("script", null);
		jteOutput.writeUserContent(etag);
		jteOutput.writeContent("\") {\r\n                window.location.reload();\r\n            }\r\n        }\r\n    }, 5000);\r\n</script>\r\n</body>\r\n</html>");
	}
	/**
	 * Missing keys arrive as null. A value of the wrong type throws ClassCastException at its
	 * cast.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String contextPath = (String)params.get("contextPath");
		String etag = (String)params.get("etag");
		com.valdador.pwfl.webapp.maintenance.MaintenanceStatus model = (com.valdador.pwfl.webapp.maintenance.MaintenanceStatus)params.get("model");
		render(jteOutput, jteHtmlInterceptor, contextPath, etag, model);
	}
}
