/*
 * Persists Spring Security remember-me tokens in the RememberMeTokens table through Exposed, keyed
 * by series. The framework creates a row at login, updates the value and last-used time on each
 * use, reads a row by series, and removes all rows for a user. The extra methods delete rows for
 * many users at once, for a single series, or for tokens unused longer than a given age. The
 * class-level Transactional wraps each public call in a transaction.
 */
package de.braretix.authorization.token

import java.time.Duration
import java.time.Instant
import java.util.Date

import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.core.less
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.springframework.security.web.authentication.rememberme.PersistentRememberMeToken
import org.springframework.security.web.authentication.rememberme.PersistentTokenRepository
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Transactional
@Repository
class RememberMeTokenRepository : PersistentTokenRepository {
    override fun createNewToken(token: PersistentRememberMeToken) {
        RememberMeTokens.insert {
            it[series] = token.series
            it[username] = token.username
            it[tokenValue] = token.tokenValue
            it[lastUsed] = token.date.toInstant()
        }
    }

    /**
     * An unknown series updates zero rows and raises no error.
     */
    override fun updateToken(series: String, tokenValue: String, lastUsed: Date) {
        RememberMeTokens.update({ RememberMeTokens.series eq series }) {
            it[RememberMeTokens.tokenValue] = tokenValue
            it[RememberMeTokens.lastUsed] = lastUsed.toInstant()
        }
    }

    override fun getTokenForSeries(seriesId: String) =
        RememberMeTokens.selectAll().where { RememberMeTokens.series eq seriesId }
            .singleOrNull()
            ?.let {
                // The constructor order is username, series, value, date, which differs from the
                // insert order.
                PersistentRememberMeToken(it[RememberMeTokens.username],
                    it[RememberMeTokens.series],
                    it[RememberMeTokens.tokenValue],
                    Date.from(it[RememberMeTokens.lastUsed]))
            }

    override fun removeUserTokens(username: String) {
        RememberMeTokens.deleteWhere { RememberMeTokens.username eq username }
    }

    fun deleteByIds(usernames: Set<String>): Int {
        // An empty set returns 0 without a query, so no empty IN list is built. Otherwise the
        // count of deleted rows is returned, matched by username.
        if (usernames.isEmpty()) {
            return 0
        }
        return RememberMeTokens.deleteWhere { RememberMeTokens.username inList usernames }
    }

    fun removeTokenBySeries(seriesId: String) {
        RememberMeTokens.deleteWhere { series eq seriesId }
    }

    /**
     * @param expiredFor Since when the item should be expired
     */
    fun deleteExpiredTokens(expiredFor: Duration) {
        // For a 30-day age, rows last used before now minus 30 days are deleted. The strict
        // less-than keeps a row used exactly at the cutoff.
        val maxExpiryTime = Instant.now() - expiredFor
        RememberMeTokens.deleteWhere { lastUsed less maxExpiryTime }
    }
}
