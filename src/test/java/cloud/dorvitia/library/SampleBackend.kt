package cloud.dorvitia.library

import backend.BackendStandIn
import cloud.dorvitia.commonapi.Event
import java.io.File
import java.nio.file.Files
import java.sql.Connection
import java.util.concurrent.CopyOnWriteArrayList
import org.sqlite.SQLiteConfig

/**
 * The backend stand-in answering from a temp copy of the README's demo data folder
 * (example/backend-data: display 7 with frames 1 and 2, picture ad 501 on frame 1, interactive ad
 * 502 on frame 2), so a test may change an answer file while it runs.
 */
class SampleBackend {
    val data: File = Files.createTempDirectory("backend").toFile().also { File("example/backend-data").copyRecursively(it) }
    private val server = BackendStandIn(0, data).apply { start(0, true) }
    val url = "http://127.0.0.1:${server.listeningPort}/"

    /** Writes the answer file for [methodAndPath], e.g. "GET/api/v1.5/displays/ping.status". */
    fun answer(methodAndPath: String, text: String) = File(data, methodAndPath).writeText(text)

    /** Bodies the library posted to [path] (e.g. "api/v1.5/displays/impressions"), oldest first. */
    fun received(path: String): List<String> = (File(data, "received").listFiles() ?: emptyArray())
        .filter { it.name.endsWith("-POST-${path.replace('/', '-')}.txt") }
        .sortedBy { it.name.split('-')[3].toInt() }
        .map { it.readText() }

    fun stop() = server.stop()
}

/** Every event the library sends to [host], kept in order (TestHost.await drops what it skips). */
fun TestHost.record(): MutableList<Event> = CopyOnWriteArrayList<Event>().also { history ->
    val hostPart = bus.host
    bus.host = { history.add(it); hostPart?.invoke(it) }
}

/** Waits up to [seconds] until [check] holds. */
fun eventually(seconds: Long, what: String, check: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!check()) {
        if (System.currentTimeMillis() > end) throw AssertionError("not within $seconds s: $what")
        Thread.sleep(200)
    }
}

/** A second connection to the host's player DB, waiting while the library writes. */
fun TestHost.db(): Connection = SQLiteConfig().apply { setBusyTimeout(10_000) }
    .createConnection("jdbc:sqlite:${File(root, "player.db").absolutePath}")

private fun Connection.prepare(sql: String, args: Array<out Any>) =
    prepareStatement(sql).apply { args.forEachIndexed { i, arg -> setObject(i + 1, arg) } }

/** One row per result row of [sql] on the host's player DB, [args] bound to its `?`s, columns as strings. */
fun TestHost.query(sql: String, vararg args: Any): List<List<String?>> =
    db().use { c ->
        c.prepare(sql, args).use { st ->
            val rs = st.executeQuery()
            val rows = mutableListOf<List<String?>>()
            while (rs.next()) rows.add((1..rs.metaData.columnCount).map { rs.getString(it) })
            rows
        }
    }

/** Runs [sql] on the host's player DB with [args] bound to its `?`s. */
fun TestHost.update(sql: String, vararg args: Any): Int = db().use { c -> c.prepare(sql, args).use { it.executeUpdate() } }
