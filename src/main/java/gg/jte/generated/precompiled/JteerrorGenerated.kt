/*
 * Renders a fixed bilingual (German and English) login error page, with a single status value
 * placed inside a paragraph. render writes the static HTML head, styles and both message sections
 * as raw content, switches the output context to a p element, writes the status as escaped user
 * content, and then closes the markup. renderMap takes the status from a name-keyed map and passes
 * it to render.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

@Suppress("UNCHECKED_CAST", "UNUSED_VARIABLE", "UnusedImport")
class JteerrorGenerated {
	companion object {
		@JvmField val JTE_NAME = "error.kte"
		/**
		 * Neither render nor renderMap reads this array.
		 */
		@JvmField val JTE_LINE_INFO = intArrayOf(0,0,0,0,0,0,0,80,80,80,80,85,85,85,0,0,0,0,0)
		/**
		 * Status is nullable; the interceptor parameter is not used by this template.
		 */
		@JvmStatic fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, status:Int?) {
			// The text is written raw with writeContent, so its markup and CSS are not escaped. It
			// stops right after "Status " so the value follows on the same line.
			jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    <meta charset=\"UTF-8\"/>\n    <title>Fehler | Error</title>\n    <link rel=\"stylesheet\" href=\"/just-client-libs/bundles/just-client-libs.bundle.css\">\n    <style>\n        * {\n            box-sizing: border-box;\n        }\n\n        body {\n            font-family: Inter, sans-serif;\n            font-size: 16px;\n            line-height: 26px;\n            color: #404040;\n        }\n\n        h1 {\n            padding: 0;\n            margin: 0 0 4px 0;\n            font-size: 16px;\n            font-weight: bold;\n        }\n\n        p {\n            padding: 0;\n            margin: 0 0 4px 0;\n        }\n\n        section {\n            padding: 0 8px;\n        }\n\n        .container {\n            min-width: 450px;\n            max-width: 800px;\n            margin: 120px auto 32px auto;\n            text-align: center;\n        }\n\n        .logo {\n            width: 192px;\n            height: 240px;\n            margin: 0 auto 32px -40px;\n        }\n\n        .inner {\n            display: flex;\n            flex-wrap: nowrap;\n            flex-direction: row;\n            justify-content: space-around;\n            text-align: left;\n        }\n\n        .error {\n            margin-top: 50px;\n            text-align: center;\n        }\n    </style>\n</head>\n<body>\n<div class=\"container\">\n    <img class=\"logo\" src=\"/auth/images/paul-key.svg\" alt=\"paul\">\n\n    <div class=\"inner\">\n        <section>\n            <h1>Login fehlgeschlagen</h1>\n            <p>Es ist ein Fehler beim Login aufgetreten.</p>\n            <p>Zur <a href=\"/\">Startseite</a></p>\n        </section>\n        <section>\n            <h1>Login failed</h1>\n            <p>An error occurred during login.</p>\n            <p>To <a href=\"/\">Startpage</a></p>\n        </section>\n    </div>\n    <div class=\"error\">\n        <p>Status ")
			// Declares that the next user content sits inside a p element, so it is escaped for
			// HTML text there.
			jteOutput.setContext("p", null)
			// For example, a status of 500 renders as "Status 500" inside the paragraph.
			jteOutput.writeUserContent(status)
			// This must come after the status so that the value ends up inside the p element whose
			// context was set above.
			jteOutput.writeContent("</p>\n    </div>\n</div>\n</body>\n</html>\n")
		}
		/**
		 * Gives callers a way to render from a map of parameters keyed by name instead of typed
		 * arguments.
		 */
		@JvmStatic fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
			// A missing status key yields null, while a value that is not an Int throws
			// ClassCastException.
			val status = params["status"] as Int?
			render(jteOutput, jteHtmlInterceptor, status)
		}
	}
}
