/*
 * Writes a fixed HTML page. Its head comes from JtecommonHeadGenerated.render with the given
 * BaseViewModel, and its body holds only an empty root div. renderMap takes the same input from a
 * map by name.
 */
package gg.jte.generated.precompiled

import de.braretix.authorization.controller.BaseViewModel
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class JteteamsloginGenerated {
    companion object {
	    @JvmField val JTE_NAME = "teams-login.kte"
	    @JvmField val JTE_LINE_INFO = intArrayOf(0,0,0,0,0,0,0,0,5,5,11,0,0,0,0,0,0,0)
        @JvmStatic fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:BaseViewModel) {
            jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
            JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base);
            jteOutput.writeContent("\n</head>\n<body>\n<div id=\"root\"></div>\n</body>\n</html>\n")
        }
        @JvmStatic fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
            // The target type is non-null, so this cast throws if "base" is missing or is not a
            // BaseViewModel.
            val base = params["base"] as BaseViewModel
            render(jteOutput, jteHtmlInterceptor, base)
        }
    }
}
