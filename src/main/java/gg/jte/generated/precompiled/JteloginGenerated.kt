/*
 * Writes the login page as HTML to a jte HtmlTemplateOutput: the shared head fragment, then meta
 * tags holding the CSRF token, the mobile-client flag and an optional prefilled username, then
 * inline styles, a bilingual no-JavaScript notice and an empty root div for client script. render
 * takes typed arguments, while renderMap pulls the same values out of a name-keyed map and
 * forwards them to render. Output follows the call order exactly, so each write must stay where it
 * is for the markup to nest correctly.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class JteloginGenerated {
companion object {
	@JvmField val JTE_NAME: String = "login.kte"
	@JvmField val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,0,0,0,0,0,6,6,7,7,7,7,7,7,7,7,7,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,43,64,0,0,0,1,0,0,0,0)
	@JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:de.braretix.authorization.controller.BaseViewModel, prefilledUsername:String?) {
		jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
		// The common head is written inside the head element that is already open, with the same
		// output and interceptor, so its markup lands at this exact point.
		JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base)
		jteOutput.writeContent("\n    <meta name=\"csrf-token\"")
		var `__jte_html_attribute_0` = base.csrf
		// The whole content="..." pair is written only when the helper accepts the value, so a
		// rejected value leaves a bare meta tag with just its name and id.
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_0`)) {
			jteOutput.writeContent(" content=\"")
			// Setting the tag and attribute context before writeUserContent lets the output escape
			// the value for a meta content attribute. Resetting the attribute to null afterwards
			// keeps later writes from being treated as attribute text.
			jteOutput.setContext("meta", "content")
			jteOutput.writeUserContent(`__jte_html_attribute_0`)
			jteOutput.setContext("meta", null)
			jteOutput.writeContent("\"")
		}
		jteOutput.writeContent(" id=\"csrf\"/>\n    <meta name=\"hide-remember-me\"")
		var `__jte_html_attribute_1` = base.isMobileClient
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_1`)) {
			jteOutput.writeContent(" content=\"")
			jteOutput.setContext("meta", "content")
			jteOutput.writeUserContent(`__jte_html_attribute_1`)
			jteOutput.setContext("meta", null)
			jteOutput.writeContent("\"")
		}
		jteOutput.writeContent(" id=\"hide-remember-me\"/>\n    <meta name=\"username\"")
		// A null username takes the skip branch, so the username meta tag gets no content
		// attribute.
		var `__jte_html_attribute_2` = prefilledUsername
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_2`)) {
			jteOutput.writeContent(" content=\"")
			jteOutput.setContext("meta", "content")
			jteOutput.writeUserContent(`__jte_html_attribute_2`)
			jteOutput.setContext("meta", null)
			jteOutput.writeContent("\"")
		}
		jteOutput.writeContent(" id=\"prefilled-username\"/>\n\n    <style>\n        .noscript-page-container {\n            display: flex;\n            flex-direction: column;\n            align-items: center;\n            justify-content: space-around;\n            font-family: Inter, sans-serif;\n            padding: 20vh 0;\n        }\n\n        h1 {\n            padding-top: 40px;\n            font-size: 16px;\n        }\n\n        .side-by-side {\n            display: flex;\n            justify-content: space-between;\n            max-width: 635px;\n        }\n\n        .left, .right {\n            width: 45%;\n        }\n\n        .paul {\n            width: 192px;\n            height: 240px;\n        }\n    </style>\n</head>\n<body>\n")
		// The noscript block shows the same message in English and German, and the root div stays
		// empty for client script to fill.
		jteOutput.writeContent("\n<noscript>\n    <div class=\"noscript-page-container\">\n        <img class=\"paul\" src=\"/auth/images/paul-fish.svg\" alt=\"paul\">\n        <div class=\"side-by-side\">\n            <div class=\"left\">\n                <h1 lang=\"en\">JavaScript disabled</h1>\n                <p lang=\"en\">JavaScript is disabled in your browser. Please enable it to use this application.</p>\n            </div>\n            <div class=\"right\">\n                <h1 lang=\"de\">JavaScript ausgeschaltet</h1>\n                <p lang=\"de\">In deinem Browser ist JavaScript ausgeschaltet. Bitte aktiviere es, um diese Anwendung zu\n                    nutzen.\n                </p>\n            </div>\n        </div>\n    </div>\n</noscript>\n<div id=\"root\"></div>\n")
		jteOutput.writeContent("</body>\n</html>\n")
	}
	@JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
		// A missing base entry, or a value of another type, makes this cast throw. A missing
		// prefilledUsername just becomes null.
		var base = params["base"] as de.braretix.authorization.controller.BaseViewModel
		var prefilledUsername = params["prefilledUsername"] as String?
		gg.jte.generated.precompiled.JteloginGenerated.render(jteOutput, jteHtmlInterceptor, base, prefilledUsername)
	}
}
}
