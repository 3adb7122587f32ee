package de.braretix.authorization.kafka.clientregistration

import com.google.protobuf.InvalidProtocolBufferException

import de.braretix.authorization.oauth2.client.JustRegisteredClientService
import de.braretix.generated.proto.ClientRegistration

import org.apache.kafka.common.serialization.Deserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Returns null for records without payload and throws for unparsable bytes, so only a tombstone
 * reaches the listener as a null payload.
 */
class ClientRegistrationDeserializer : Deserializer<ClientRegistration> {

    companion object {
        val LOG: Logger = LoggerFactory.getLogger(JustRegisteredClientService::class.java)
    }

    override fun deserialize(topic: String, data: ByteArray?): ClientRegistration? {
        return if (data == null) {
            null // message without payload == null
        } else {
            try {
                ClientRegistration.parseFrom(data)
            } catch (e: InvalidProtocolBufferException) {
                // The parse error is rethrown, so ErrorHandlingDeserializer hands it to the error
                // handler, which skips the record. Log output appears under the
                // JustRegisteredClientService logger name.
                LOG.error("Could not parse incoming ClientRegistration.", e)
                throw e
            }
        }
    }
}
