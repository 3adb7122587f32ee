/*
 * Writes a minimal logged-out page to a jte HtmlTemplateOutput: the shared head fragment for the
 * given base model, then an empty root div for client script. renderMap casts the base entry from
 * a name-keyed map and calls render. The cast throws if that entry is missing or of another type.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

public class JteoauthloggedoutGenerated {
companion object {
	@JvmField val JTE_NAME: String = "oauth-logged-out.kte"
	@JvmField val JTE_LINE_INFO: IntArray = intArrayOf(0,0,0,0,0,0,0,0,5,5,11,0,0,0,0,0,0,0)
	@JvmStatic public fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:de.braretix.authorization.controller.BaseViewModel) {
		jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
		JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base)
		jteOutput.writeContent("\n</head>\n<body>\n<div id=\"root\"></div>\n")
		jteOutput.writeContent("</body>\n</html>\n")
	}
	@JvmStatic public fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
		var base = params["base"] as de.braretix.authorization.controller.BaseViewModel
		gg.jte.generated.precompiled.JteoauthloggedoutGenerated.render(jteOutput, jteHtmlInterceptor, base)
	}
}
}
