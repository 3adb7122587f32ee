/*
 * Renders the shared HTML head of the sign-in pages from a BaseViewModel. It writes the charset
 * and viewport tags, the title, an optional favicon link and an optional template element with
 * login design JSON, then a stylesheet and either dev-server scripts or the built assets. Static
 * markup goes through writeContent. Model values go through writeUserContent after setContext
 * names the surrounding tag and attribute, so they are escaped for that position. renderMap is the
 * map-based entry and takes the view model from the "base" key.
 */
package gg.jte.generated.precompiled

import de.braretix.authorization.controller.BaseViewModel
import gg.jte.html.HtmlInterceptor
import gg.jte.html.HtmlTemplateOutput
import gg.jte.runtime.TemplateUtils
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

class JtecommonHeadGenerated {
  companion object {
    @JvmField
    val JTE_NAME = "commonHead.kte"

    @JvmField
    val JTE_LINE_INFO = intArrayOf(0,0,0,0,0,0,0,0,4,4,4,5,5,6,6,6,6,6,6,6,6,6,7,7,8,8,9,9,9,9,9,9,9,9,9,10,10,13,13,31,31,34,0,0,0,0,0,0,0)

    @JvmStatic
    fun render(jteOutput:HtmlTemplateOutput, jteHtmlInterceptor:HtmlInterceptor?, base:BaseViewModel) {
      jteOutput.writeContent("\n<meta charset=\"UTF-8\"/>\n<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n<title>")
      // The title context tells the output to escape base.title as text inside the title element.
      jteOutput.setContext("title", null)
      jteOutput.writeUserContent(base.title)
      jteOutput.writeContent("</title>\n")
      if (base.faviconUrl != null) {
        jteOutput.writeContent("\n    <link rel=\"icon\"")
        var __jte_html_attribute_0 = base.faviconUrl
        // isAttributeRendered decides whether href appears at all. If it returns false, the link
        // tag is still written with its type but without href.
        if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
          jteOutput.writeContent(" href=\"")
          jteOutput.setContext("link", "href")
          jteOutput.writeUserContent(__jte_html_attribute_0)
          jteOutput.setContext("link", null)
          jteOutput.writeContent("\"")
        }
        jteOutput.writeContent(" type=\"image/png\">\n")
      }
      jteOutput.writeContent("\n")
      if (base.loginDesignJson != null) {
        jteOutput.writeContent("\n    <template id=\"login-design\"")
        var __jte_html_attribute_1 = base.loginDesignJson
        if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
          // Single quotes delimit this attribute, which lets JSON with its double quotes sit
          // inside it. The value still passes through writeUserContent in the data-design context.
          jteOutput.writeContent(" data-design='")
          jteOutput.setContext("template", "data-design")
          jteOutput.writeUserContent(__jte_html_attribute_1)
          jteOutput.setContext("template", null)
          jteOutput.writeContent("'")
        }
        jteOutput.writeContent("></template>\n")
      }
      jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/just-client-libs/bundles/just-client-libs.bundle.css\">\n\n")
      // In dev mode the dev scripts load in place of the built assets below.
      if (base.devMode) {
        // In dev mode, the head loads React refresh, the Vite client and main.tsx from /signin
        // paths. The inline preamble sets its globals before those modules run.
        jteOutput.writeContent("\n    <script type=\"module\">\n        import RefreshRuntime from '/signin/@react-refresh'\n\n        RefreshRuntime.injectIntoGlobalHook(window)\n        window.\$RefreshReg\$ = () => {\n        }\n        window.\$RefreshSig\$ = () => (type) => type\n        window.__vite_plugin_react_preamble_installed__ = true\n    </script>\n    <script type=\"module\" src=\"/signin/@vite/client\"></script>\n    <script type=\"module\" src=\"/signin/src/main.tsx\"></script>\n    <script>\n        console.info(\n            \"⚠️login served from auth-server in dev-mode. You might get errors during page load for wrong mime-types / 404s. \" +\n            \"This is required to allow seamless dev-setup when working on the login-page.\"\n        );\n    </script>\n")
      } else {
        // Outside dev mode, only the built main.js and main.css under /signin/assets are
        // referenced.
        jteOutput.writeContent("\n<script type=\"module\" crossorigin src=\"/signin/assets/main.js\"></script>\n<link rel=\"stylesheet\" crossorigin href=\"/signin/assets/main.css\">\n")
      }
    }
    @JvmStatic
    fun renderMap(jteOutput:HtmlTemplateOutput, jteHtmlInterceptor:HtmlInterceptor?, params:Map<String, Any?>) {
      // A missing or wrongly typed "base" entry makes this cast throw before any output is
      // written.
      render(jteOutput, jteHtmlInterceptor, params["base"] as BaseViewModel)
    }
  }
}
