/*
 * Handles the /error path. A forwarded exception is rethrown rather than rendered; otherwise the
 * status code goes onto the model and the "error" view is returned.
 */
package de.braretix.authorization.controller

import jakarta.servlet.RequestDispatcher
import jakarta.servlet.http.HttpServletRequest
import org.springframework.boot.webmvc.error.ErrorController
import org.springframework.stereotype.Controller
import org.springframework.ui.Model
import org.springframework.ui.set
import org.springframework.web.bind.annotation.RequestMapping

private const val ERROR_PAGE = "error"

@Controller
class CustomErrorController : ErrorController {
    @RequestMapping(value = ["/error"])
    fun handleError(model: Model, request: HttpServletRequest): String {
        // Rethrowing keeps the original throwable, so the status page is only shown for errors
        // that carry no exception attribute.
        if (request.getAttribute(RequestDispatcher.ERROR_EXCEPTION) != null) throw request.getAttribute(
            RequestDispatcher.ERROR_EXCEPTION
        ) as Throwable

        val statusCode = request.getAttribute(RequestDispatcher.ERROR_STATUS_CODE)

        // The nullable cast stores null when no status code attribute was set.
        model["status"] = statusCode as Int?

        return ERROR_PAGE
    }
}
