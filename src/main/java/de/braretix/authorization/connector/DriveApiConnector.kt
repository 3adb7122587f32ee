/*
 * Talks to the drive service over the shared internal RestClient: it fetches a document's login
 * icon preview, moves an uploaded temporary file under an item, and deletes files on behalf of a
 * profile. replaceFile chains addFile and then deleteFile, so the new file is in place before the
 * old one is removed.
 */
package de.braretix.authorization.connector

import de.braretix.authorization.id.DocumentId
import de.braretix.authorization.id.ItemId
import de.braretix.authorization.id.ProfileId
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Value
import org.springframework.core.io.Resource
import org.springframework.http.HttpStatusCode
import org.springframework.http.ResponseEntity
import org.springframework.stereotype.Service
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.client.HttpServerErrorException
import org.springframework.web.client.RestClient
import org.springframework.web.client.toEntity

@Service
class DriveApiConnector(
    @Value("\${just.drive.internal}") private val driveInternalUrl: String,
    private val internalRestClient: RestClient
) {
    fun getLoginIcon(documentId: DocumentId): ResponseEntity<Resource> =
        internalRestClient
            .get()
            .uri("$driveInternalUrl/previews/previewImage/${documentId.value}/loginIcon")
            .retrieve()
            .toEntity<Resource>()

    fun replaceFile(
        oldFile: DocumentId?,
        newFile: DocumentId,
        itemId: ItemId,
        profileId: ProfileId
    ) {
        // Adding first means a failed move throws before the delete runs, leaving the old file
        // untouched; the id returned by addFile is not used here.
        addFile(newFile, itemId, profileId)
        deleteFile(oldFile, profileId)
    }

    /**
     * A null id does nothing, which lets replaceFile pass a missing old file straight through;
     * HTTP 4xx and 5xx failures are only logged.
     */
    fun deleteFile(documentId: DocumentId?, user: ProfileId) {
        if (documentId == null) return

        try {
            internalRestClient
                .delete()
                .uri("$driveInternalUrl/file/${documentId.value}/delete?deletingUser=${user.value}")
                .retrieve()
                .toBodilessEntity()
        } catch (ex: HttpClientErrorException) {
            log.warn("deleteFile failed client error: '${ex.responseBodyAsString}'!")
        } catch (ex: HttpServerErrorException) {
            log.warn("deleteFile failed server error: '${ex.responseBodyAsString}'!")
        }
    }

    fun addFile(
        documentId: DocumentId,
        itemId: ItemId,
        userId: ProfileId
    ): DocumentId {
        // Sends the temp file id as a one-element set together with the target item and owner; any
        // non-2xx status becomes a DriveApiException carrying the document id and status.
        return internalRestClient
            .post()
            .uri("$driveInternalUrl/tmp/move")
            .body(
                mapOf(
                    "targetItemId" to itemId.toTypedString(),
                    "tempFileIds" to setOf(documentId.value),
                    "ownerId" to userId.value
                )
            )
            .retrieve()
            .onStatus({ status -> !status.is2xxSuccessful }) { _, response ->
                throw DriveApiException(documentId, response.statusCode)
            }
            .toEntity(Map::class.java)
            .let {
                // The response map is read by position: its first value is expected to be a map
                // holding the moved file's new id, which is parsed back into a DocumentId.
                val firstResult = it.body?.values?.firstOrNull()
                val responseId = (firstResult as LinkedHashMap<*, *>)["id"].toString()
                DocumentId.fromStringValue(responseId)
            }
    }

    class DriveApiException(documentId: DocumentId, status: HttpStatusCode) :
        RuntimeException("could not persist files on drive with ids: \"$documentId\" and http status code: $status")

    companion object {
        private val log = LoggerFactory.getLogger(DriveApiConnector::class.java)
    }
}
