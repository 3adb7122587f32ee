/*
 * Declares string storage by path, with generation of a missing value.
 */
package de.braretix.authorization

interface ZookeeperConfigService {

    fun getOrGenerate(path: String, generator: () -> String): String

    fun store(path: String, data: String?)
}
