package de.braretix.authorization.kafka.clientregistration

import com.google.protobuf.InvalidProtocolBufferException

import de.braretix.authorization.oauth2.client.JustRegisteredClientService
import de.braretix.generated.proto.ClientRegistration

import org.apache.kafka.common.serialization.Deserializer
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Returns null both for records without payload and for unparsable bytes. Callers cannot tell the
 * two apart.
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
                // The parse error is not rethrown, so ErrorHandlingDeserializer never sees it. Log
                // output appears under the JustRegisteredClientService logger name.
                LOG.error("Could not parse incoming ClientRegistration.", e)
                null
            }
        }
    }
}
