/*
 * Checks that TenantRepository's upsert, find and delete commit on their own when called alone.
 * When an outer Spring transaction is open, they join it, so an exception thrown inside a
 * TransactionTemplate undoes every write made there.
 */
package de.braretix.authorization

import de.braretix.authorization.id.TenantId
import de.braretix.authorization.tenant.Tenant
import de.braretix.authorization.tenant.TenantRepository
import org.assertj.core.api.Assertions.assertThat
import org.assertj.core.api.Assertions.assertThatThrownBy
import org.junit.jupiter.api.Test
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/** A @Transactional repository of the program writes, reads and rolls back Exposed rows under Spring transactions. */
class PersistenceTest : IntegrationTest() {
    @Autowired lateinit var tenants: TenantRepository
    @Autowired lateinit var transactionManager: PlatformTransactionManager

    @Test
    fun `a repository writes and reads in its own transaction, and an outer rollback undoes its writes`() {
        val written = Tenant(TenantId.random(), "Persisted", "persisted")
        tenants.upsert(written)
        assertThat(tenants.find(written.id)).isEqualTo(written)

        val rolledBack = Tenant(TenantId.random(), "Rolled back", null)
        assertThatThrownBy {
            // The repository calls inside the template join this transaction, and its writes are
            // visible here before the throw.
            TransactionTemplate(transactionManager).execute {
                tenants.upsert(rolledBack)
                tenants.delete(written.id)
                assertThat(tenants.find(rolledBack.id)).isEqualTo(rolledBack)
                throw IllegalStateException("roll back")
            }
        }.hasMessage("roll back")
        // Both the upsert and the delete were rolled back: the new tenant is absent, and the first
        // one is still there.
        assertThat(tenants.find(rolledBack.id)).isNull()
        assertThat(tenants.find(written.id)).isEqualTo(written)
        // Removes this test's tenant from the shared database.
        tenants.delete(written.id)
    }
}
