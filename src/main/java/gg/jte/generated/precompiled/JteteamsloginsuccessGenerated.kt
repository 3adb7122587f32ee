/*
 * Writes a fixed HTML page that loads the Teams client script and initializes it. On success it
 * reports authentication success with the constant token "ok". If initialization rejects, it
 * reports failure with a fixed message instead. No value comes from the caller, so every call
 * writes the same page.
 */
package gg.jte.generated.precompiled

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class JteteamsloginsuccessGenerated {
    companion object {
	    @JvmField val JTE_NAME = "teams-login-success.kte"
	    @JvmField val JTE_LINE_INFO = intArrayOf(7,7,0,0,0,0,0,0,7,10,11,26,0,0,0,0,0,0)
        @JvmStatic fun render(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?) {
            jteOutput.writeContent("<!DOCTYPE html>\n<html lang=\"de\">\n<head>\n    <meta charset=\"UTF-8\"/>\n    <title>Teams Login</title>\n    <script src=\"/just-context/MicrosoftTeams.js\"></script>\n    <script>\n        ")
            jteOutput.writeContent("\n        window.microsoftTeams.app.initialize().then(() => {\n\n            ")
            jteOutput.writeContent("\n            ")
            jteOutput.writeContent("\n            window.microsoftTeams.authentication.notifySuccess({\n                token: \"ok\"\n            });\n\n        }).catch((err) => {\n            window.microsoftTeams.authentication.notifyFailure(\"Initialization failed\");\n        });\n    </script>\n</head>\n<body>\n<p>Du wirst in Kürze weitergeleitet …</p>\n<p>You will be redirected shortly …</p>\n</body>\n</html>\n")
        }
        @JvmStatic fun renderMap(jteOutput:gg.jte.html.HtmlTemplateOutput, jteHtmlInterceptor:gg.jte.html.HtmlInterceptor?, params:Map<String, Any?>) {
            // The params are never read, so any map, including an empty one, renders the same
            // page.
            render(jteOutput, jteHtmlInterceptor)
        }
    }
}
