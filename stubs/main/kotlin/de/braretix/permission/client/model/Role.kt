// Stand-in for the company library de.braretix.permission.client, which no registry serves: written from the calls in src/.
package de.braretix.permission.client.model

/** A role on an item ("manage@TENANT,<uuid>", "create@PROFILE,1") or a global one ("superadmin"); equal by value. */
data class Role(val name: String, val item: String?) {
    fun asString(): String = if (item == null) name else "$name@$item"

    companion object {
        val SUPERADMIN = Role("superadmin", null)

        fun manage(item: String) = Role("manage", item)

        fun create(item: String) = Role("create", item)
    }
}

enum class AuthorizationResult { OK, DENIED }
