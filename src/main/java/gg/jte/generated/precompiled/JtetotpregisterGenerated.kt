/*
 * Renders an HTML page for enrolling a time-based one-time-password authenticator, showing a QR
 * code image, the secret as text and a form that posts the confirmation code. Static markup goes
 * out as raw content. Each caller value goes through writeUserContent after setContext names the
 * tag and attribute it lands in, so the output can escape it for that spot. renderMap unpacks a
 * parameter map and delegates to render, so both entry points produce the same page.
 */
package gg.jte.generated.precompiled

import gg.jte.html.HtmlInterceptor
import gg.jte.html.HtmlTemplateOutput
import gg.jte.runtime.TemplateUtils

class JtetotpregisterGenerated {
	companion object {
		@JvmField val JTE_NAME = "totp-register.kte"
		@JvmField val JTE_LINE_INFO = intArrayOf(0,0,0,0,0,0,0,79,79,79,79,79,80,80,80,84,84,84,84,84,84,84,84,84,91,91,91,95,95,95,0,1,2,3,3,3,3,3)
		
		/**
		 * Writes the page top to bottom in one pass, and the order of the write calls is the order
		 * in the HTML. qrcode must already be base64 PNG data, since it follows a
		 * data:image/png;base64 prefix in the img src.
		 */
		@JvmStatic fun render(jteOutput:HtmlTemplateOutput, jteHtmlInterceptor:HtmlInterceptor?, secret: String, qrcode: String, csrf: String, error: String?) {
			jteOutput.writeContent("\n<!DOCTYPE html>\n<html>\n<head>\n    <meta charset=\"UTF-8\"/>\n    <link rel=\"icon\" href=\"/toro/www/favicon.png\" type=\"image/png\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n    <link rel=\"stylesheet\" href=\"/just-client-libs/bundles/just-client-libs.bundle.css\"/>\n    <link rel=\"stylesheet\" crossorigin href=\"/signin/assets/index.css\">\n    <script type=\"module\" crossorigin src=\"/signin/assets/index.js\"></script>\n    <title>Just Social</title>\n    <style>\n        .code-container {\n            min-width: 450px;\n            max-width: 800px;\n            margin: 80px auto 32px auto;\n            text-align: center;\n        }\n\n        .code-input-container {\n            margin-top: 40px;\n            height: 40px;\n            width: 440px;\n            color: #404040;\n            text-align: start;\n            margin-left: 140px;\n        }\n\n        .code-input {\n            outline: none;\n            line-height: 20px;\n            font-weight: normal;\n            margin: 0;\n            font-size: 14px;\n            cursor: auto;\n            border: 1px solid #CCCCCC;\n            min-width: 0;\n            width: 100%;\n            height: 100%;\n            background-color: transparent;\n            border-radius: 5px;\n            padding: 0 0 0 12px;\n            box-sizing: border-box;\n        }\n\n        .code-input::placeholder {\n            color: #9F9F9F;\n        }\n\n        .code-label {\n            margin-bottom: 8px;\n            padding-left: 4px;\n        }\n\n        .code-image {\n            margin: 0;\n        }\n\n        .code-info {\n            text-align: start;\n            font-size: 14px;\n            margin-left: 140px;\n        }\n\n        .error-box {\n            margin-top: 28px;\n            color: #C11515;\n            text-align: start;\n            margin-left: 150px;\n        }\n    </style>\n</head>\n<body>\n<div class=\"code-container\">\n    <h2>Dein Zwei-Faktor-Authentifizierung-Schlüssel</h2>\n    <img src=\"data:image/png;base64, ")
			// The context is set to the img src attribute only around qrcode and reset to the bare
			// tag after it, so the attribute escaping covers just this value.
			jteOutput.setContext("img", "src")
			jteOutput.writeUserContent(qrcode)
			jteOutput.setContext("img", null)
			jteOutput.writeContent("\" alt=\"2FA-Secret\" class=\"code-image\">\n    <h2>")
			// secret is element text inside h2, so it uses a tag context with no attribute.
			jteOutput.setContext("h2", null)
			jteOutput.writeUserContent(secret)
			jteOutput.writeContent("</h2>\n    <div class=\"code-info\"><p>Scan die QR-Code mit deiner Lieblings-Authentifizierung-App oder speichre deinen Schlüssel in deinem\n        Password-Manager.</p></div>\n    <form action=\"/auth/totp/login\" method=\"POST\">\n        <input type=\"hidden\" name=\"_csrf\"")
			val __jte_html_attribute_0 = csrf
			// The value attribute and its quotes are emitted only when TemplateUtils accepts csrf.
			// Otherwise the hidden _csrf input carries no value, and the next write still closes
			// the tag.
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" value=\"")
				jteOutput.setContext("input", "value")
				jteOutput.writeUserContent(__jte_html_attribute_0)
				jteOutput.setContext("input", null)
				jteOutput.writeContent("\"")
			}
			// The form posts _csrf, confirm=true and the typed code to /auth/totp/login. It has no
			// submit button, so submitting relies on the browser's implicit submission from its
			// single text field.
			jteOutput.writeContent("/>\n        <input type=\"hidden\" name=\"confirm\" value=\"true\"/>\n        <div class=\"code-input-container\">\n            <label class=\"code-label\" for=\"code\">Gib deine 2-Faktor-Code um dein Gerät zu bestätigen</label>\n            <input class=\"code-input\" name=\"code\" id=\"code\" value=\"\" placeholder=\"6-Stellige-Code aus deiner Authentifizierung App\" autofocus/>\n        </div>\n    </form>\n    <div class=\"error-box\">")
			jteOutput.setContext("div", null)
			// error is nullable and is written as text inside the error box div.
			jteOutput.writeUserContent(error)
			jteOutput.writeContent("</div>\n</div>\n</body>\n</html>\n")
		}
		
		@JvmStatic fun renderMap(jteOutput:HtmlTemplateOutput, jteHtmlInterceptor:HtmlInterceptor?, params:Map<String, Any?>) {
			// The as String casts throw if a required key is missing or holds a non-String value.
			// error is cast to String?, so an absent key gives null.
			val secret = params["secret"] as String
			val qrcode = params["qrcode"] as String
			val csrf = params["csrf"] as String
			val error = params["error"] as String?
			JtetotpregisterGenerated.render(jteOutput, jteHtmlInterceptor, secret, qrcode, csrf, error)
		}
	}
}
