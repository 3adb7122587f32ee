/*
 * Writes a page to a jte HtmlTemplateOutput with the shared head, then, when idpsJson is non-null,
 * a template element holding that string in its content attribute, then an empty root div.
 * renderMap casts both entries from a map and calls render, and a missing idpsJson becomes null.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class JteoauthtestGenerated {
companion object {
	@JvmField val JTE_NAME: String = "oauth-test.kte"
	@JvmField val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,0,0,0,0,0,6,6,7,7,8,8,8,8,8,8,8,8,8,9,9,15,0,0,0,1,0,0,0,0)
	@JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:de.braretix.authorization.controller.BaseViewModel, idpsJson:String?) {
		jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
		JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base)
		jteOutput.writeContent("\n    ")
		// When idpsJson is null, the whole template element is left out, not just its attribute.
		if (idpsJson != null) {
			jteOutput.writeContent("\n        <template id=\"idps\"")
			var `__jte_html_attribute_0` = idpsJson
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(`__jte_html_attribute_0`)) {
				// The value sits in single quotes, which the double quotes inside JSON text do not
				// close. writeUserContent still escapes it under the template content context.
				jteOutput.writeContent(" content='")
				jteOutput.setContext("template", "content")
				jteOutput.writeUserContent(`__jte_html_attribute_0`)
				jteOutput.setContext("template", null)
				jteOutput.writeContent("'")
			}
			jteOutput.writeContent("></template>\n    ")
		}
		jteOutput.writeContent("\n</head>\n<body>\n<div id=\"root\"></div>\n")
		jteOutput.writeContent("</body>\n</html>\n")
	}
	@JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
		var base = params["base"] as de.braretix.authorization.controller.BaseViewModel
		var idpsJson = params["idpsJson"] as String?
		gg.jte.generated.precompiled.JteoauthtestGenerated.render(jteOutput, jteHtmlInterceptor, base, idpsJson)
	}
}
}
