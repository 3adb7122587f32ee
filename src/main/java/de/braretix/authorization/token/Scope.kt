/*
 * Lists the scopes the server knows, each tied to the string used in requests and tokens, and
 * provides lookup from that string plus the public API subset.
 */
package de.braretix.authorization.token

enum class Scope(val value: String) {
    SCIM("SCIM"),
    PEOPLE_READ("user:people.read"),
    PEOPLE_WRITE("user:people.write"),
    NEWS_READ("user:news.read"),
    NEWS_WRITE("user:news.write"),
    WIKI_READ("user:wiki.read"),
    WIKI_WRITE("user:wiki.write"),
    DRIVE_READ("user:drive.read"),
    DRIVE_WRITE("user:drive.write"),
    CHAT_WRITE("user:chat.write"),
    OIDC_OPENID("openid"),
    OIDC_PROFILE("profile"),
    OIDC_EMAIL("email");

    companion object {

        /**
         * Searches all entries and matches the string exactly and case-sensitively. Any unmatched
         * string, for example "user:news.delete", throws IllegalArgumentException.
         */
        fun getEnumFromValue(value: String) =
            entries.firstOrNull { it.value == value } ?: throw IllegalArgumentException("Unknown value $value")

        /**
         * Holds every value except SCIM's, built as a new set on each access. It must be kept in
         * step with allPublicApiScopes by hand.
         */
        val allPublicApiValues
            get() = setOf(
                PEOPLE_READ.value,
                PEOPLE_WRITE.value,
                NEWS_READ.value,
                NEWS_WRITE.value,
                WIKI_READ.value,
                WIKI_WRITE.value,
                DRIVE_READ.value,
                DRIVE_WRITE.value,
                CHAT_WRITE.value,
                OIDC_OPENID.value,
                OIDC_PROFILE.value,
                OIDC_EMAIL.value,
            )

        /**
         * Holds the same twelve members as allPublicApiValues, as constants instead of strings.
         */
        val allPublicApiScopes
            get() = setOf(
                PEOPLE_READ,
                PEOPLE_WRITE,
                NEWS_READ,
                NEWS_WRITE,
                WIKI_READ,
                WIKI_WRITE,
                DRIVE_READ,
                DRIVE_WRITE,
                CHAT_WRITE,
                OIDC_OPENID,
                OIDC_PROFILE,
                OIDC_EMAIL,
            )
    }

}
