// Stand-in for the remote services the program calls over HTTP: the user backend "toro" (login, users,
// login config), the permission service (hasRoles), admin (tenant managers), chat and notification (push
// calls, recorded) and drive (temp files, stored files, login icon). One JDK HttpServer, path prefixes
// /toro, /permission, /admin, /chat, /drive, /notification. Test classpath only, not part of the app.
package de.braretix.authorization.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder
import tools.jackson.databind.json.JsonMapper
import java.net.InetSocketAddress
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal val STANDIN_JSON: JsonMapper = JsonMapper.builder().build()

/** Writes a JSON (or raw byte) response and ends the exchange; no body for null. */
internal fun HttpExchange.send(status: Int, body: Any? = null, contentType: String = "application/json") {
    val bytes = when (body) {
        null -> null
        is ByteArray -> body
        else -> STANDIN_JSON.writeValueAsBytes(body)
    }
    if (bytes != null) responseHeaders.set("Content-Type", contentType)
    sendResponseHeaders(status, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
    bytes?.let { responseBody.write(it) }
    close()
}

/**
 * Users live in public.person of the program's database. A user's status decides the account flags
 * the program checks (AccountStatusUserDetailsChecker, JustAuthenticationProvider): ACTIVE (all fine),
 * LOCKED (accountNonLocked false), DISABLED (enabled false), EXPIRED (accountNonExpired false),
 * CREDENTIALS_EXPIRED (credentialsNonExpired false). Deleted users are not found.
 */
class RemoteServicesStandIn(
    private val jdbcUrl: String = "jdbc:postgresql://127.0.0.1:5432/test",
    private val dbUser: String = "postgres",
    private val dbPassword: String = "",
) {
    data class Call(val method: String, val path: String, val query: String?, val tenantHeader: String?)
    data class StoredFile(val bytes: ByteArray, val contentType: String, val itemId: String? = null, val ownerId: Long? = null)

    /** Every request received, in order. */
    val calls: MutableList<Call> = CopyOnWriteArrayList()
    /** Profile typed ids ("PROFILE,n") with the super-admin grant. */
    val superAdmins: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Item typed id ("TENANT,uuid", ...) to the profile typed ids that manage it. */
    val managers: MutableMap<String, MutableSet<String>> = ConcurrentHashMap()
    val files: MutableMap<UUID, StoredFile> = ConcurrentHashMap()
    val tempFiles: MutableMap<UUID, StoredFile> = ConcurrentHashMap()
    /** What toro's GET /login/config answers. */
    val loginConfig: MutableMap<String, String> =
        ConcurrentHashMap(mapOf("platformTitle" to "Stand-in Portal", "favIcon" to "/favicon.ico"))

    private val bcrypt = BCryptPasswordEncoder()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    @Volatile private var tableReady = false

    val port: Int get() = server!!.address.port
    val baseUrl: String get() = "http://localhost:$port"

    fun start(port: Int = 18080): RemoteServicesStandIn {
        pool = Executors.newCachedThreadPool()
        server = HttpServer.create(InetSocketAddress(port), 0).apply {
            executor = pool
            createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Exception) {
                    ex.send(400, mapOf("error" to e.toString()))
                }
            }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
    }

    fun addUser(
        tenantId: UUID,
        username: String,
        password: String,
        email: String? = null,
        givenName: String? = null,
        familyName: String? = null,
        locale: String? = "de",
        status: String = "ACTIVE",
    ): Long = connect().use { c ->
        c.prepareStatement(
            """insert into public.person (tenant_id, username, password, status, email, given_name, family_name, locale)
               values (?, ?, ?, ?, ?, ?, ?, ?)
               on conflict (tenant_id, username) do update set password = excluded.password, status = excluded.status,
                 email = excluded.email, given_name = excluded.given_name, family_name = excluded.family_name,
                 locale = excluded.locale, deleted = false, updated_at = now()
               returning id"""
        ).use { st ->
            listOf(tenantId, username, bcrypt.encode(password), status, email, givenName, familyName, locale)
                .forEachIndexed { i, v -> st.setObject(i + 1, v) }
            st.executeQuery().use { it.next(); it.getLong(1) }
        }
    }

    fun grantSuperAdmin(profileId: Long) {
        superAdmins += "PROFILE,$profileId"
    }

    fun addManager(itemTypedId: String, profileId: Long) {
        managers.computeIfAbsent(itemTypedId) { ConcurrentHashMap.newKeySet() }.add("PROFILE,$profileId")
    }

    fun putTempFile(bytes: ByteArray, contentType: String = "image/png"): UUID =
        UUID.randomUUID().also { tempFiles[it] = StoredFile(bytes, contentType) }

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val tenant = ex.requestHeaders["X-just-tenantId"]?.firstOrNull { it.isNotBlank() }
        calls += Call(method, ex.requestURI.path, ex.requestURI.query, tenant)
        val p = ex.requestURI.path.split('/').filter { it.isNotEmpty() }
        when {
            // toro
            method == "POST" && p == listOf("toro", "auth", "login") -> login(ex, tenant)
            method == "GET" && p == listOf("toro", "login", "config") -> ex.send(200, loginConfig)
            method == "GET" && p.size == 5 && p.take(4) == listOf("toro", "auth", "user", "id") ->
                ex.sendUser(findUsers("id = ?", p[4].substringAfter(',').toLong()))
            method == "GET" && p.size == 5 && p.take(3) == listOf("toro", "auth", "user") ->
                ex.sendUser(findUsers("tenant_id = ? and username = ?", uuid(p[3]), p[4]))
            method == "GET" && p.size == 4 && p.take(3) == listOf("toro", "auth", "user") ->
                ex.sendUser(
                    if (tenant == null) findUsers("username = ?", p[3])
                    else findUsers("tenant_id = ? and username = ?", uuid(tenant), p[3])
                )
            // permission
            method == "POST" && p == listOf("permission", "hasRoles") -> hasRoles(ex)
            // admin
            method == "GET" && p.size == 4 && p[0] == "admin" && p[1] == "tenants" && p[3] == "managers" ->
                ex.send(200, managers[p[2]].orEmpty().toList())
            // chat and notification: recorded above
            method == "DELETE" && p == listOf("chat", "push") -> ex.send(204)
            // These push endpoints change nothing here: the call only shows up in calls and is
            // answered 204.
            method == "POST" && p == listOf("notification", "notification", "mobilepush", "send", "loggedOut") -> ex.send(204)
            method == "DELETE" && p == listOf("notification", "notification", "mobilepush") -> ex.send(204)
            // drive
            method == "GET" && p.size == 5 && p.take(3) == listOf("drive", "previews", "previewImage") && p[4] == "loginIcon" ->
                files[UUID.fromString(p[3])]?.let { ex.send(200, it.bytes, it.contentType) } ?: ex.send(404)
            method == "DELETE" && p.size == 4 && p[0] == "drive" && p[1] == "file" && p[3] == "delete" ->
                ex.send(if (files.remove(UUID.fromString(p[2])) != null) 204 else 404)
            method == "POST" && p == listOf("drive", "tmp", "move") -> moveTempFiles(ex)
            method == "POST" && p == listOf("drive", "tmp") ->
                ex.send(200, mapOf("id" to putTempFile(ex.requestBody.readBytes(), ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream").toString()))
            else -> ex.send(404, mapOf("error" to "no stand-in for $method ${ex.requestURI.path}"))
        }
    }

    private fun login(ex: HttpExchange, tenant: String?) {
        val body = STANDIN_JSON.readValue(ex.requestBody, Map::class.java)
        if (tenant == null) return ex.send(400, mapOf("error" to "missing X-just-tenantId"))
        val user = findUsers("tenant_id = ? and username = ?", uuid(tenant), body["username"].toString())
            .singleOrNull() ?: return ex.send(404)
        if (!bcrypt.matches(body["password"].toString(), user["password"] as String)) return ex.send(401)
        ex.sendUser(listOf(user))
    }

    private fun HttpExchange.sendUser(users: List<Map<String, Any?>>) =
        users.singleOrNull()?.let { send(200, it - "password") } ?: send(404)

    private fun hasRoles(ex: HttpExchange) {
        val body = STANDIN_JSON.readValue(ex.requestBody, Map::class.java)
        // A subject role is "<name>@PROFILE,n"; its typed id is what the grants hold.
        val subjects = (body["subjects"] as List<*>).map { it.toString().substringAfter('@') }
        val result = (body["roles"] as List<*>).map { it.toString() }.associateWith { role ->
            val granted = when {
                // Only superadmin and manage@ grants are modelled: any other role, create@ ones
                // included, comes back DENIED whatever the subjects hold.
                role == "superadmin" -> subjects.any { it in superAdmins }
                role.startsWith("manage@") -> subjects.any { it in managers[role.substringAfter('@')].orEmpty() }
                else -> false
            }
            if (granted) "OK" else "DENIED"
        }
        ex.send(200, result)
    }

    private fun moveTempFiles(ex: HttpExchange) {
        val body = STANDIN_JSON.readValue(ex.requestBody, Map::class.java)
        val ids = (body["tempFileIds"] as List<*>).map { UUID.fromString(it.toString()) }
        if (ids.any { it !in tempFiles }) return ex.send(404, mapOf("error" to "unknown temp file"))
        val itemId = body["targetItemId"]?.toString()
        val ownerId = body["ownerId"]?.toString()?.toLong()
        // The file keeps its id when it leaves the temp area.
        val moved = ids.associate { id ->
            files[id] = tempFiles.remove(id)!!.copy(itemId = itemId, ownerId = ownerId)
            id.toString() to mapOf("id" to id.toString(), "itemId" to itemId, "ownerId" to ownerId)
        }
        ex.send(200, moved)
    }

    private fun uuid(typedOrBare: String): UUID = UUID.fromString(typedOrBare.substringAfter(','))

    private fun findUsers(where: String, vararg args: Any): List<Map<String, Any?>> = connect().use { c ->
        c.prepareStatement("select * from public.person where not deleted and $where").use { st ->
            args.forEachIndexed { i, v -> st.setObject(i + 1, v) }
            st.executeQuery().use { rs -> generateSequence { if (rs.next()) toroUser(rs) else null }.toList() }
        }
    }

    /** The JSON shape of the program's JustToroUser, plus the hash (removed before sending). */
    private fun toroUser(rs: ResultSet): Map<String, Any?> {
        val status = rs.getString("status")
        val given = rs.getString("given_name")
        val family = rs.getString("family_name")
        return linkedMapOf(
            "profileId" to "PROFILE,${rs.getLong("id")}",
            "tenantId" to "TENANT,${rs.getObject("tenant_id")}",
            "username" to rs.getString("username"),
            "accountNonExpired" to (status != "EXPIRED"),
            "accountNonLocked" to (status != "LOCKED"),
            "credentialsNonExpired" to (status != "CREDENTIALS_EXPIRED"),
            "enabled" to (status != "DISABLED"),
            "full_name" to listOfNotNull(given, family).joinToString(" ").ifBlank { null },
            "given_name" to given,
            "family_name" to family,
            "picture" to rs.getString("picture"),
            "email" to rs.getString("email"),
            "birthdate" to rs.getString("birthdate"),
            "locale" to rs.getString("locale"),
            "updated_at" to rs.getTimestamp("updated_at")?.toInstant()?.toString(),
            "password" to rs.getString("password"),
        )
    }

    private fun connect(): Connection = DriverManager.getConnection(jdbcUrl, dbUser, dbPassword).also { c ->
        if (!tableReady) {
            c.createStatement().use {
                it.execute(
                    """create table if not exists public.person (
                         id bigint generated by default as identity primary key,
                         tenant_id uuid not null,
                         username varchar(255) not null,
                         password varchar(255) not null,
                         status varchar(32) not null default 'ACTIVE',
                         deleted boolean not null default false,
                         given_name varchar(255),
                         family_name varchar(255),
                         email varchar(255),
                         locale varchar(16),
                         picture varchar(1024),
                         birthdate varchar(10),
                         updated_at timestamptz not null default now(),
                         unique (tenant_id, username))"""
                )
            }
            tableReady = true
        }
    }
}
