/*
 * Keeps string configuration in ZooKeeper through a Curator client, encoded as UTF-8, and the bean
 * exists only when ZooKeeper support is enabled. getOrGenerate returns an existing node's content.
 * If the node is missing, it calls the generator and persists the result through store. store
 * creates a persistent node, with any missing parents, or overwrites the data of an existing one.
 */
package de.braretix.authorization.config

import kotlin.text.Charsets.UTF_8
import org.apache.curator.framework.CuratorFramework
import org.apache.zookeeper.CreateMode.PERSISTENT
import org.springframework.cloud.zookeeper.ConditionalOnZookeeperEnabled
import org.springframework.stereotype.Service

@ConditionalOnZookeeperEnabled
@Service
class ZookeeperConfigServiceImpl(val zookeeperClient: CuratorFramework): ZookeeperConfigService {

    /**
     * The generator is called only when the node is missing; an existing node's stored content is
     * returned unchanged.
     */
    override fun getOrGenerate(path: String, generator: () -> String): String {
        return if(zookeeperClient.checkExists().forPath(path) == null) {
            // config does not exist in zookeeper, generate and store it
            val data = generator.invoke()
            store(path, data)
            data
        } else {
            // config exists in zookeeper, return it
            String(zookeeperClient.data.forPath(path), UTF_8)
        }
    }

    override fun store(path: String, data: String?) {
        // A null string stays null rather than being encoded.
        store(path, data?.toByteArray(UTF_8))
    }

    private fun store(path: String, data: ByteArray?) {
        if (zookeeperClient.checkExists().forPath(path) == null) {
            zookeeperClient.create().creatingParentsIfNeeded().withMode(PERSISTENT).forPath(path, data)
        } else {
            zookeeperClient.setData().forPath(path, data)
        }
    }


}
