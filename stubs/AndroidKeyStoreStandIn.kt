/*
 * Stand-in for the device's AndroidKeyStore, which Robolectric has not: a JCA provider named
 * "AndroidKeyStore" that keeps AES keys in memory, under the alias of the KeyGenParameterSpec that
 * MasterKey hands its KeyGenerator. Only what MasterKey and Tink call works; the rest refuses.
 * Tests register it with Security.addProvider; the main code never does.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

private fun refuse(): Nothing = throw UnsupportedOperationException("not in the AndroidKeyStore stand-in")

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        /**
         * Keys live only in this process's memory, unlike the device key store, which keeps them
         * across restarts.
         */
        val keys = HashMap<String, SecretKey>()
    }

    class Generator : KeyGeneratorSpi() {
        private lateinit var spec: KeyGenParameterSpec

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as KeyGenParameterSpec
        }

        /**
         * Only the spec's key size and alias are used; the key is an ordinary SunJCE key, so
         * purposes and other limits in the spec are not enforced, as the device key store would
         * enforce them.
         */
        override fun engineGenerateKey(): SecretKey =
            KeyGenerator.getInstance("AES", "SunJCE").apply { init(spec.keySize) }.generateKey()
                .also { keys[spec.keystoreAlias] = it }

        override fun engineInit(random: SecureRandom?) = refuse()
        override fun engineInit(keysize: Int, random: SecureRandom?) = refuse()
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

        /**
         * Deleting, listing and counting entries throw here, though the real AndroidKeyStore
         * supports them.
         */
        override fun engineDeleteEntry(alias: String?) = refuse()
        override fun engineGetCertificateChain(alias: String?): Array<Certificate> = refuse()
        override fun engineGetCertificate(alias: String?): Certificate = refuse()
        override fun engineGetCreationDate(alias: String?): Date = refuse()
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) = refuse()
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = refuse()
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = refuse()
        override fun engineAliases(): Enumeration<String> = refuse()
        override fun engineSize(): Int = refuse()
        override fun engineIsKeyEntry(alias: String?): Boolean = refuse()
        override fun engineIsCertificateEntry(alias: String?): Boolean = refuse()
        override fun engineGetCertificateAlias(cert: Certificate?): String = refuse()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = refuse()
    }
}
