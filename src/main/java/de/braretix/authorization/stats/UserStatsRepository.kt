/*
 * Keeps one row per profile with its latest login and access times, split into mobile and desktop.
 * Each update upserts the row keyed by the profile's typed string and writes only its own column.
 * A cleanup removes rows whose profile is missing or flagged deleted in the person table.
 */
package de.braretix.authorization.stats

import com.google.common.annotations.VisibleForTesting
import de.braretix.authorization.id.ProfileId
import de.braretix.authorization.util.MAX_LENGTH_255
import java.time.Instant
import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.dao.id.EntityID
import org.jetbrains.exposed.v1.core.dao.id.IdTable
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.javatime.timestamp
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.springframework.stereotype.Repository
import org.springframework.transaction.annotation.Transactional

@Transactional
@Repository
class UserStatsRepository {

    object UserStat : IdTable<String>("user_stat") {
        /**
         * The key holds ProfileId.toTypedString(). The cleanup SQL matches it against 'PROFILE,'
         * plus the person id, so a row in any other form finds no person and gets deleted.
         */
        override val id: Column<EntityID<String>> = varchar("profile_id", MAX_LENGTH_255).entityId()
        /**
         * All four timestamps are nullable because a new row gets only the column that its first
         * upsert sets.
         */
        val lastLoginMobile = timestamp("last_login_mobile").nullable()
        val lastLoginDesktop = timestamp("last_login_desktop").nullable()
        val lastAccessDesktop = timestamp("last_access_desktop").nullable()
        val lastAccessMobile = timestamp("last_access_mobile").nullable()
        override val primaryKey = PrimaryKey(id)
    }

    fun updateLastLoginMobile(profileId: ProfileId, timestamp: Instant) {
        // Inserts a row if none exists for the id; otherwise it updates only lastLoginMobile and
        // leaves the other columns unchanged.
        UserStat.upsert {
            it[UserStat.id] = profileId.toTypedString()
            it[lastLoginMobile] = timestamp
        }
    }

    fun updateLastLoginDesktop(profileId: ProfileId, timestamp: Instant) {
        UserStat.upsert {
            it[UserStat.id] = profileId.toTypedString()
            it[lastLoginDesktop] = timestamp
        }
    }

    fun updateLastAccessMobile(profileId: ProfileId, timestamp: Instant) {
        UserStat.upsert {
            it[UserStat.id] = profileId.toTypedString()
            it[lastAccessMobile] = timestamp
        }
    }

    fun updateLastAccessDesktop(profileId: ProfileId, timestamp: Instant) {
        UserStat.upsert {
            it[UserStat.id] = profileId.toTypedString()
            it[lastAccessDesktop] = timestamp
        }
    }

    // Removes stats of profiles that no longer exist or are marked as deleted.
    fun deleteStatsFromDeletedProfiles() {
        // The LEFT JOIN gives p.id NULL when no person matches, such as row 'PROFILE,7' with no
        // person 7. The condition deleted = 't' catches persons flagged as deleted, and rows in
        // either case are removed.
        transaction {
            exec(
                """
                    DELETE FROM justauth.user_stat WHERE profile_id IN (
                        SELECT us.profile_id from justauth.user_stat us
                        LEFT JOIN public.person p ON us.profile_id = CONCAT('PROFILE,', p.id) where p.id is NULL OR p.deleted = 't'
                    )
            """
            )
        }
    }
    /**
     * Returns null when no row exists; the id is the primary key, so at most one row matches.
     */
    @VisibleForTesting
    internal fun findStatsByProfileId(profileId: ProfileId): ResultRow? =
        UserStat.selectAll()
            .where { UserStat.id eq profileId.toTypedString() }
            .singleOrNull()

}
