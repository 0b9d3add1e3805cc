package cloud.dorvitia.library

import java.net.NetworkInterface
import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Job 13: MdnsService as RecordService starts it, resolved by a JmDNS client on the same interface
 * (multicast stays on this machine's link). Skipped where no interface qualifies.
 */
class MdnsServiceTest {

    @Test
    fun `announces _csp_tcp with the display's properties on port 9036`() {
        // The interfaces MdnsService can use: up, not loopback, with a hardware and a broadcast address.
        val address = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback && it.hardwareAddress != null }
            .flatMap { it.interfaceAddresses }.firstOrNull { it.broadcast != null }?.address
        assumeTrue(address != null, "no interface with multicast here")
        // Other players on the link may announce csplayer too (JmDNS then renames this one): this
        // one is told apart by its url.
        val url = "http://127.0.0.1:1/mdns-${System.nanoTime()}/"
        val host = TestHost(url)
        host.factory.dataSyncManager.saveDisplayConfig(LocalSeed.config(type = "MOBILE"))
        val service = MdnsService(host.factory.displayController)
        val client = JmDNS.create(address)
        try {
            service.start()
            var found: ServiceInfo? = null
            eventually(20, "_csp._tcp.local. with url $url resolved") {
                found = client.list("_csp._tcp.local.", 2_000).firstOrNull { it.getPropertyString("url") == url }
                found != null
            }
            val info = found!!
            assertTrue(info.name.startsWith("csplayer"), info.name)
            assertEquals(9036, info.port)
            val properties = info.propertyNames.toList().associateWith { info.getPropertyString(it) }
            assertEquals(mapOf("libraryVersion" to "8.2.0", "apiVersion" to "8.0.0", "region" to "local",
                "url" to url, "displayType" to "MOBILE", "display" to "7", "ownerId" to "3"), properties)
        } finally {
            service.stop()
            client.close()
        }
    }
}
