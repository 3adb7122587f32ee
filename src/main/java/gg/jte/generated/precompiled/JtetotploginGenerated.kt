/*
 * Writes the TOTP login page. It has the shared head from JtecommonHeadGenerated, a csrf meta tag
 * and an optional script block that puts the decrypted secret and QR code on
 * window.just.auth.totpDevice. It also has an optional totpError meta tag and an empty root div.
 * Each optional part is written only when its argument is non-null. renderMap reads the same three
 * values from a map by name and passes them to render.
 */
package gg.jte.generated.precompiled

import de.braretix.authorization.controller.BaseViewModel
import de.braretix.authorization.controller.TOTPSecretDto
import gg.jte.runtime.TemplateUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class JtetotploginGenerated {
    companion object {
	    @JvmField val JTE_NAME = "totp-login.kte"
	    @JvmField val JTE_LINE_INFO = intArrayOf(0,0,0,0,0,0,0,0,7,7,8,8,8,8,8,8,8,8,8,10,10,15,15,15,16,16,16,19,19,21,21,22,22,22,22,22,22,22,22,22,23,23,29,0,0,0,1,2,0,0,0,0)
        @JvmStatic fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, base:BaseViewModel, totpError:Boolean?, data:TOTPSecretDto?) {
            jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    ")
            JtecommonHeadGenerated.render(jteOutput, jteHtmlInterceptor, base);
            jteOutput.writeContent("\n    <meta name=\"csrf-token\"")
            val __jte_html_attribute_0 = base.csrf
            // The content attribute is written only when TemplateUtils.isAttributeRendered accepts
            // the csrf value. Otherwise the tag keeps just its name and id.
            if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
                jteOutput.writeContent(" content=\"")
                // The output context is set to the meta content attribute while the user value is
                // written, then cleared, so later literal text is not treated as part of that
                // attribute.
                jteOutput.setContext("meta", "content")
                jteOutput.writeUserContent(__jte_html_attribute_0)
                jteOutput.setContext("meta", null)
                jteOutput.writeContent("\"")
            }
            jteOutput.writeContent(" id=\"csrf\"/>\n\n    ")
            if (data != null) {
                jteOutput.writeContent("\n        <script type=\"text/javascript\">\n            window.just = window.just || {};\n            window.just.auth = window.just.auth || {};\n            window.just.auth.totpDevice = {\n                decryptedSecret: \"")
                // Each value is written under the script context, between quote characters that
                // were already written as literal content.
                jteOutput.setContext("script", null)
                jteOutput.writeUserContent(data.decryptedSecret)
                jteOutput.writeContent("\",\n                qrCode: \"")
                jteOutput.setContext("script", null)
                jteOutput.writeUserContent(data.qrCode)
                jteOutput.writeContent("\"\n            };\n        </script>\n    ")
            }
            jteOutput.writeContent("\n\n    ")
            if (totpError != null) {
                jteOutput.writeContent("\n        <meta name=\"totpError\"")
                // totpError is non-null here. If it is false, isAttributeRendered rejects it and
                // the tag appears without content. If it is true, content="true" is written.
                if (TemplateUtils.isAttributeRendered(totpError)) {
                    jteOutput.writeContent(" content=\"")
                    jteOutput.setContext("meta", "content")
                    jteOutput.writeUserContent(totpError)
                    jteOutput.setContext("meta", null)
                    jteOutput.writeContent("\"")
                }
                jteOutput.writeContent(" id=\"totpError\"/>\n    ")
            }
            jteOutput.writeContent("\n</head>\n<body>\n<div id=\"root\"></div>\n</body>\n</html>\n")
        }
        @JvmStatic fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
            val base = params["base"] as BaseViewModel
            // A missing totpError or data entry casts to null, and its section is left out. A
            // value of another type throws ClassCastException.
            val totpError = params["totpError"] as Boolean?
            val data = params["data"] as TOTPSecretDto?
            render(jteOutput, jteHtmlInterceptor, base, totpError, data)
        }
    }
}
