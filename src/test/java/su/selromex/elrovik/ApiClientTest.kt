/*
 * Checks how the API client turns failures into ApiExceptions: a server ErrorPayload, a non-JSON
 * gateway page and a closed port each give their own status, code, message and network flag. It
 * also checks that a 204 for the active request comes back as null. The first and last cases use
 * Stand's backend replacement, and the 502 case uses a throwaway JDK HttpServer.
 */
package su.selromex.elrovik

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import su.selromex.elrovik.api.ApiException
import su.selromex.elrovik.api.ElroVikApi
import java.net.InetSocketAddress
import java.net.ServerSocket

/** How the API client turns answers and failures into results and ApiExceptions. */
class ApiClientTest {
    /**
     * If the block returns normally, exceptionOrNull is null and the cast throws, so the test
     * fails instead of passing quietly.
     */
    private fun fails(block: suspend () -> Unit): ApiException =
        runBlocking { runCatching { block() }.exceptionOrNull() } as ApiException

    @Test fun errorsMapToApiExceptions() {
        // The server's ErrorPayload: its status and code.
        val e401 = fails { Stand.api("no-such-token").me() }
        assertEquals(401, e401.status)
        assertEquals("unauthorized", e401.code)
        assertEquals("Войдите снова", e401.message)
        assertTrue(!e401.isNetwork)
        // A body that is no ErrorPayload: http_<status>.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Every path answers 502 with an HTML body, which cannot be read as an ErrorPayload.
            createContext("/") { ex -> val b = "<html>Bad Gateway</html>".toByteArray(); ex.sendResponseHeaders(502, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        try {
            val e502 = fails { ElroVikApi("http://127.0.0.1:${proxy.address.port}") { "t" }.me() }
            assertEquals(502, e502.status)
            assertEquals("http_502", e502.code)
            assertEquals("Ошибка 502", e502.message)
            assertTrue(!e502.isNetwork)
        } finally { proxy.stop(0) }
        // Nothing listening: a network error with status 0.
        val dead = ServerSocket(0).use { it.localPort }
        val off = fails { ElroVikApi("http://127.0.0.1:$dead") { null }.version() }
        assertEquals(0, off.status)
        assertEquals("network", off.code)
        assertTrue(off.isNetwork)
    }

    @Test fun noActiveRequestIs204AndNull() {
        // A fresh user has no active request, so the backend answers 204.
        assertNull(runBlocking { Stand.api(Stand.user("api-no-active")).myActiveRequest() })
    }
}
