// Stand-in for Exposed's Spring Boot 4 integration (org.jetbrains.exposed.v1.spring.boot4.autoconfigure.ExposedAutoConfiguration),
// which no registry here serves: written from the Exposed 1.6.1 API and the program's use (config/ExposedConfig imports it).
// Spring owns the JDBC connection and its commit/rollback (DataSourceTransactionManager); while a Spring transaction
// runs, an Exposed transaction on that same connection is the current one, so Exposed statements in @Transactional
// methods join it, and Exposed's own transaction {} blocks inside them reuse it.
package org.jetbrains.exposed.v1.spring.boot4.autoconfigure

import java.sql.Connection
import javax.sql.DataSource
import org.jetbrains.exposed.v1.core.InternalApi
import org.jetbrains.exposed.v1.core.transactions.TransactionsHolderProvider
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.statements.jdbc.JdbcConnectionImpl
import org.jetbrains.exposed.v1.jdbc.transactions.JdbcTransactionInterface
import org.jetbrains.exposed.v1.jdbc.transactions.currentOrNull
import org.jetbrains.exposed.v1.jdbc.transactions.transactionManager
import org.springframework.boot.autoconfigure.AutoConfiguration
import org.springframework.boot.jdbc.autoconfigure.DataSourceAutoConfiguration
import org.springframework.boot.jdbc.autoconfigure.DataSourceTransactionManagerAutoConfiguration
import org.springframework.context.annotation.Bean
import org.springframework.jdbc.datasource.ConnectionHolder
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.DefaultTransactionStatus
import org.springframework.transaction.support.TransactionSynchronizationManager

@AutoConfiguration(after = [DataSourceAutoConfiguration::class], before = [DataSourceTransactionManagerAutoConfiguration::class])
class ExposedAutoConfiguration {
    @Bean
    fun database(dataSource: DataSource): Database = Database.connect(dataSource)

    @Bean
    fun transactionManager(dataSource: DataSource, database: Database): PlatformTransactionManager =
        ExposedSpringTransactionManager(dataSource, database)
}

@OptIn(InternalApi::class)
class ExposedSpringTransactionManager(dataSource: DataSource, private val database: Database) :
    DataSourceTransactionManager(dataSource) {

    override fun doBegin(transaction: Any, definition: TransactionDefinition) {
        super.doBegin(transaction, definition)
        val holder = TransactionSynchronizationManager.getResource(obtainDataSource()) as ConnectionHolder
        val exposed = JdbcTransaction(SpringConnectionTransaction(database, holder.connection, definition.isReadOnly))
        TransactionsHolderProvider.holder.storeTransaction(exposed)
    }

    override fun doCommit(status: DefaultTransactionStatus) {
        current()?.commit() // runs Exposed's before/after-commit hooks (e.g. DAO flush); the connection commits below
        super.doCommit(status)
    }

    override fun doRollback(status: DefaultTransactionStatus) {
        current()?.rollback()
        super.doRollback(status)
    }

    override fun doCleanupAfterCompletion(transaction: Any) {
        current()?.let {
            it.closeExecutedStatements()
            TransactionsHolderProvider.holder.removeTransaction()
        }
        super.doCleanupAfterCompletion(transaction)
    }

    private fun current(): JdbcTransaction? = database.transactionManager.currentOrNull()
}

/** The Exposed side of a Spring transaction: the Spring-bound connection; commit, rollback and close stay with Spring. */
private class SpringConnectionTransaction(
    override val db: Database,
    jdbcConnection: Connection,
    override val readOnly: Boolean,
) : JdbcTransactionInterface {
    override val connection = JdbcConnectionImpl(jdbcConnection)
    override val transactionIsolation: Int = jdbcConnection.transactionIsolation
    override val outerTransaction: JdbcTransaction? = null
    override val transactionManager get() = db.transactionManager

    override fun commit() {}

    override fun rollback() {}

    override fun close() {}
}
