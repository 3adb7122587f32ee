package de.braretix.authorization.config

/**
 * Values are kept as UTF-8 strings under node paths. A value generated once is returned by later
 * getOrGenerate calls for the same path.
 */
interface ZookeeperConfigService {
    /**
     * Retrieves configuration data from Zookeeper for a given [path], or generates and stores it using [generator] if
     * not present.
     *
     * @param path The Zookeeper node path to read from or write to.
     * @param generator A lambda function that generates the data if it's not already in Zookeeper.
     * @return The configuration data as a UTF-8 string.
     */
    fun getOrGenerate(path: String, generator: () -> String): String

    /**
     * Stores the given [data] string in Zookeeper at the specified [path].
     *
     * Creates the node (and its parent paths if needed) or updates its data if the node already exists.
     *
     * @param path The Zookeeper node path to store data at.
     * @param data The data to store. If null, stores no data.
     */
    fun store(path: String, data: String?)
}
