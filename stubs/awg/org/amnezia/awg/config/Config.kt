// Stand-in for the AmneziaWG tunnel library (org.amnezia.awg), which no registry serves. Reads the
// wg-quick text ([Interface] and [Peer] sections of "Key = Value" lines) and refuses a malformed one.
package org.amnezia.awg.config

import java.io.InputStream
import java.util.Base64

class Config private constructor(
    val interfaceAttributes: Map<String, String>,
    val peers: List<Map<String, String>>,
) {
    companion object {
        /**
         * Failures throw IllegalArgumentException through require, where the library's
         * Config.parse throws BadConfigException; values stay raw strings rather than Interface
         * and Peer objects.
         */
        fun parse(stream: InputStream): Config {
            var iface: MutableMap<String, String>? = null
            val peers = ArrayList<MutableMap<String, String>>()
            var section: MutableMap<String, String>? = null
            stream.bufferedReader().forEachLine { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) return@forEachLine
                when (line.lowercase()) {
                    "[interface]" -> {
                        require(iface == null) { "more than one [Interface]" }
                        section = LinkedHashMap<String, String>().also { iface = it }
                    }
                    "[peer]" -> section = LinkedHashMap<String, String>().also { peers += it }
                    else -> {
                        val current = requireNotNull(section) { "line outside a section: $line" }
                        val eq = line.indexOf('=')
                        require(eq > 0) { "not a Key = Value line: $line" }
                        // Any key is stored here, while the library rejects attributes it does not
                        // know.
                        current[line.substring(0, eq).trim().lowercase()] = line.substring(eq + 1).trim()
                    }
                }
            }
            val i = requireNotNull(iface) { "no [Interface] section" }
            requireKey(i["privatekey"], "PrivateKey")
            require(!i["address"].isNullOrBlank()) { "[Interface] has no Address" }
            require(peers.isNotEmpty()) { "no [Peer] section" }
            for (p in peers) {
                requireKey(p["publickey"], "PublicKey")
                p["endpoint"]?.let { require(Regex(""".+:\d{1,5}""").matches(it)) { "bad Endpoint: $it" } }
                p["persistentkeepalive"]?.let { require(it.toIntOrNull() != null) { "bad PersistentKeepalive: $it" } }
            }
            return Config(i, peers)
        }

        private fun requireKey(value: String?, name: String) {
            val bytes = value?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
            require(bytes?.size == 32) { "$name is not a 32-byte base64 key" }
        }
    }
}
