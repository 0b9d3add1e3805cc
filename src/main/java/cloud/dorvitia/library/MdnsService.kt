/*
 * Advertises this player on the local network as an mDNS `_csp._tcp` service named "csplayer" on
 * port 9036. The TXT properties come from the display controller. start() does the work on an IO
 * thread: it picks a local address, creates a JmDNS responder and registers the service. start()
 * and stop() share mdnsServer and disposable under the instance lock, and stop() tears both down.
 */
package cloud.dorvitia.library

import cloud.dorvitia.library.core.DisplayController

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

import javax.jmdns.JmDNS
import javax.jmdns.ServiceInfo

import org.slf4j.LoggerFactory

class MdnsService(private val displayController: DisplayController) {

	private var mdnsServer: JmDNS? = null
	private var disposable: Disposable? = null
	private val log = LoggerFactory.getLogger(javaClass)

	/**
	 * Keeps only interfaces that are up, not loopback and have a hardware address. From those it
	 * takes addresses that have a broadcast address, which are IPv4 ones. A SocketException
	 * returns whatever was collected so far.
	 */
	private fun collectLocalAddresses(): Set<InetAddress> {
		val localAddresses = HashSet<InetAddress>()
		try {
			val networkInterfaces = NetworkInterface.getNetworkInterfaces()
			for (ni in networkInterfaces) {
				if (ni.isLoopback || !ni.isUp || ni.hardwareAddress == null)
					continue
				for (intf in ni.interfaceAddresses) {
					if (intf.broadcast != null) {
						localAddresses.add(intf.address);
					}
				}
			}
		} catch (ignore: SocketException) {
			//ignore.
		}
		return localAddresses
	}

	@Synchronized
	fun start() {
		disposable = Observable
				.fromCallable {
					//get the address
					val addresses = collectLocalAddresses()
					// With no usable address nothing is advertised, yet the stream still completes
					// and logs "Mdns Started".
					if (addresses.isEmpty()) return@fromCallable
					// The set is a HashSet, so with several addresses the one used is not fixed by
					// discovery order.
					val server = JmDNS.create(addresses.first())
					synchronized(this) {
						// A stop() that ran meanwhile cleared disposable: the new responder is closed at once.
						if (disposable == null) {
							server.close()
							return@fromCallable
						}
						mdnsServer = server
					}
					mdnsServer!!.unregisterAllServices()
					val properties = mutableMapOf("libraryVersion" to "8.2.0", "apiVersion" to "8.0.0")
					val applicationsInfo = displayController.getApplicationsInfo()

					// Region, url, display, displayType and ownerId are added only when
					// application info exists; region and url also need a region. url prefers the
					// standalone server URL over the region backend.
					if (applicationsInfo != null) {
						val serverRegion = applicationsInfo.region
						if (serverRegion != null) {
							properties.put("region", serverRegion.name)
							val standaloneData = LibraryFactory.standaloneData
							val url = standaloneData?.serverUrl ?: serverRegion.urlBackend().toString()

							properties.put("url", url)
						}

						properties.put("displayType", displayController.getDisplayConfig().type.name)
						properties.put("display", "${applicationsInfo.display}")
						properties.put("ownerId", "${applicationsInfo.ownerId}")
					}

					val serviceInfo = ServiceInfo.create("_csp._tcp.local.", "csplayer", 9036, 0, 0, false, properties)
					mdnsServer!!.registerService(serviceInfo)
				}
				.subscribeOn(Schedulers.io())
				.subscribe({
					log.debug("Mdns Started")
				}, {
					log.error("Unable start mdns server", it)
				})
	}

	@Synchronized
	fun stop() {
		// Clearing disposable here is what lets an in-flight start() close its new responder.
		mdnsServer?.unregisterAllServices()
		mdnsServer?.close()
		mdnsServer = null
		disposable?.dispose()
		disposable = null
	}
}
