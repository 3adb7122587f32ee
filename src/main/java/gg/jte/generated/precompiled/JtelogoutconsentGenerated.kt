/*
 * Writes the logout consent page to a jte HtmlTemplateOutput: the shared head, then meta tags
 * holding the CSRF token, the mobile-client flag, the current username and the client id, then an
 * empty root div for client script. Each value goes into its own meta content attribute and is
 * escaped under the attribute context set just before it is written. renderMap unpacks a
 * name-keyed map and forwards to render, whose last three parameters default to null so callers
 * can leave them out.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class JtelogoutconsentGenerated {
companion object {
	@JvmField val JTE_NAME: String = "logout-consent.kte"
	@JvmField val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,0,0,0,0,0,8,8,9,9,9,9,9,9,9,9,9,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,22,0,0,0,1,2,3,0,0,0,0)
	@JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:de.braretix.authorization.controller.BaseViewModel, currentUsername:String? = null, clientId:String? = null, error:String? = null) {
		jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
		JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base)
		jteOutput.writeContent("\n    <meta name=\"csrf-token\"")
		var `__jte_html_attribute_0` = base.csrf
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_0`)) {
			jteOutput.writeContent(" content=\"")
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
		// When no username is passed, the default null skips the content attribute, and the meta
		// tag carries only its name and id.
		var `__jte_html_attribute_2` = currentUsername
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_2`)) {
			jteOutput.writeContent(" content=\"")
			jteOutput.setContext("meta", "content")
			jteOutput.writeUserContent(`__jte_html_attribute_2`)
			jteOutput.setContext("meta", null)
			jteOutput.writeContent("\"")
		}
		jteOutput.writeContent(" id=\"currentUsername\"/>\n    <meta name=\"clientId\"")
		// The client id follows the same pattern and ends up in the tag with id oidc_clientId.
		var `__jte_html_attribute_3` = clientId
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_3`)) {
			jteOutput.writeContent(" content=\"")
			jteOutput.setContext("meta", "content")
			jteOutput.writeUserContent(`__jte_html_attribute_3`)
			jteOutput.setContext("meta", null)
			jteOutput.writeContent("\"")
		}
		jteOutput.writeContent(" id=\"oidc_clientId\"/>\n</head>\n<body>\n<div id=\"root\"></div>\n")
		jteOutput.writeContent("</body>\n</html>\n\n</main>\n</body>\n</html>\n")
	}
	@JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
		// Only base must be present and of the right type; the three optional entries become null
		// when they are absent from the map.
		var base = params["base"] as de.braretix.authorization.controller.BaseViewModel
		var currentUsername = params["currentUsername"] as String?
		var clientId = params["clientId"] as String?
		var error = params["error"] as String?
		gg.jte.generated.precompiled.JtelogoutconsentGenerated.render(jteOutput, jteHtmlInterceptor, base, currentUsername, clientId, error)
	}
}
}
