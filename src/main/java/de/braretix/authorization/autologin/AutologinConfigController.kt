/*
 * Serves REST endpoints under /api/autologin that list, read, create, update and delete autologin
 * configs. Each handler passes the caller's JustAuthorizationContext and its inputs straight to
 * AutologinConfigService and returns the result as JSON. The controller keeps no state of its own.
 * An AutoLoginValidationException thrown from any of these handlers becomes a 400 response.
 */
package de.braretix.authorization.autologin

import de.braretix.authorization.config.JustAuthorizationContext
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ProblemDetail
import org.springframework.web.bind.annotation.DeleteMapping
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.GetMapping
import org.springframework.web.bind.annotation.PathVariable
import org.springframework.web.bind.annotation.PostMapping
import org.springframework.web.bind.annotation.PutMapping
import org.springframework.web.bind.annotation.RequestBody
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.bind.annotation.ResponseStatus
import org.springframework.web.bind.annotation.RestController
import java.util.UUID

@RestController
@RequestMapping(value = ["/api/autologin"], produces = [MediaType.APPLICATION_JSON_VALUE])
class AutologinConfigController(private val service: AutologinConfigService) {

	@GetMapping
	fun list(auth: JustAuthorizationContext): List<AutologinConfigAPIModel> = service.list(auth)

	/**
	 * Spring parses the id as a UUID, so a malformed id fails binding before the service is
	 * called.
	 */
	@GetMapping("/{id}")
	fun get(
		auth: JustAuthorizationContext,
		@PathVariable id: UUID,
	): AutologinConfigAPIModel = service.get(auth, id)

	/**
	 * A successful create answers 201 and returns the stored model.
	 */
	@PostMapping
	@ResponseStatus(HttpStatus.CREATED)
	fun create(
		auth: JustAuthorizationContext,
		@RequestBody input: AutologinConfigInput,
	): AutologinConfigAPIModel = service.create(auth, input)

	@PutMapping("/{id}")
	fun update(
		auth: JustAuthorizationContext,
		@PathVariable id: UUID,
		@RequestBody input: AutologinConfigInput,
	): AutologinConfigAPIModel = service.update(auth, id, input)

	/**
	 * A successful delete answers 204 with an empty body.
	 */
	@DeleteMapping("/{id}")
	@ResponseStatus(HttpStatus.NO_CONTENT)
	fun delete(
		auth: JustAuthorizationContext,
		@PathVariable id: UUID,
	) = service.delete(auth, id)

	/**
	 * Turns a validation failure into a problem-detail body with status 400, using the exception
	 * message as the detail.
	 */
	@ExceptionHandler(AutoLoginValidationException::class)
	fun handleAutologinValidationException(ex: AutoLoginValidationException): ProblemDetail =
		ProblemDetail.forStatusAndDetail(HttpStatus.BAD_REQUEST, ex.message).apply {
			// Adds ex.errors as an extra member named errors next to the standard problem-detail
			// fields.
			setProperty("errors", ex.errors)
		}
}
