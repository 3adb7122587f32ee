// Stand-in for the company library de.braretix.kafka.client, which no registry serves: written from the calls in src/.
// "Cleaning": a null value is sent as a tombstone, which deletes the key from a compacted topic. The consumer
// factory is kept for the library's topic-cleaning side, which src/ does not call.
package de.braretix.kafka.client

import java.util.Properties
import org.apache.kafka.clients.consumer.Consumer
import org.apache.kafka.clients.consumer.ConsumerConfig
import org.apache.kafka.clients.consumer.KafkaConsumer
import org.apache.kafka.clients.producer.Producer
import org.apache.kafka.clients.producer.ProducerRecord
import org.apache.kafka.common.serialization.StringDeserializer

interface KafkaCleaningProducer<K, V> {
    /** Sends and waits for the broker's acknowledgement; a null value is a tombstone. */
    fun send(topic: String, key: K, value: V?)

    fun close()
}

class KafkaCleaningProducerImpl<K, V>(
    private val producer: Producer<K, V>,
    /** Makes a consumer in the given consumer group. */
    val consumerFactoryFn: (String) -> Consumer<K, V>,
) : KafkaCleaningProducer<K, V> {
    override fun send(topic: String, key: K, value: V?) {
        producer.send(ProducerRecord(topic, key, value)).get()
    }

    override fun close() = producer.close()

    companion object {
        @JvmStatic
        fun createStringConsumer(groupId: String, properties: Properties): Consumer<String, String> =
            KafkaConsumer(
                Properties().also { it.putAll(properties); it[ConsumerConfig.GROUP_ID_CONFIG] = groupId },
                StringDeserializer(),
                StringDeserializer(),
            )
    }
}
