/*
 * Stores string values in ZooKeeper nodes through a Curator client, only where ZooKeeper is
 * enabled. getOrGenerate reads an existing node, or calls the generator and writes its result
 * through store, which creates missing nodes or overwrites existing ones.
 */
package de.braretix.authorization

import org.apache.curator.framework.CuratorFramework
import org.apache.zookeeper.CreateMode
import org.springframework.cloud.zookeeper.ConditionalOnZookeeperEnabled

@ConditionalOnZookeeperEnabled
class ZookeeperConfigServiceImpl(val zookeeperClient: CuratorFramework) : ZookeeperConfigService {

    override fun getOrGenerate(path: String, generator: () -> String): String {
        val exists = zookeeperClient.checkExists().forPath(path)
        return if (exists != null) {
            // Decodes the node's bytes as UTF-8, matching toByteArray in store.
            String(zookeeperClient.data.forPath(path))
        } else {
            // Storing before returning lets later calls on this path read the value instead of
            // generating another.
            val signingSecret = generator.invoke()
            store(path, signingSecret)
            signingSecret
        }
    }

    override fun store(path: String, data: String?) {
        // A null value becomes null bytes, not an empty string.
        store(path, data?.toByteArray())
    }

    private fun store(path: String, data: ByteArray?) {
        val exists = zookeeperClient.checkExists().forPath(path)
        // A new node is created with any missing parents and outlives the client session.
        if (exists == null) {
            zookeeperClient
                .create()
                .creatingParentsIfNeeded()
                .withMode(CreateMode.PERSISTENT)
                .forPath(path, data)
        } else {
            zookeeperClient
                .setData()
                .forPath(path, data)
        }
    }
}
