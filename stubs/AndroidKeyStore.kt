// Stand-in for the device's Android Keystore: a JCA provider with an in-memory KeyStore and an AES KeyGenerator.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStore : Provider("AndroidKeyStore", "1.0", "Keystore em memória") {
  init {
    put("KeyStore.AndroidKeyStore", Chaveiro::class.java.name)
    put("KeyGenerator.AES", Gerador::class.java.name)
  }

  companion object {
    val chaves = HashMap<String, Key>()
    fun instalar() { Security.removeProvider("AndroidKeyStore"); chaves.clear(); Security.addProvider(AndroidKeyStore()) }
  }

  class Chaveiro : KeyStoreSpi() {
    override fun engineGetKey(a: String, s: CharArray?) = chaves[a]
    override fun engineContainsAlias(a: String) = a in chaves
    override fun engineIsKeyEntry(a: String) = a in chaves
    override fun engineDeleteEntry(a: String) { chaves.remove(a) }
    override fun engineAliases() = Collections.enumeration(chaves.keys)
    override fun engineSize() = chaves.size
    override fun engineLoad(i: InputStream?, s: CharArray?) {}
    override fun engineSetKeyEntry(a: String, k: Key, s: CharArray?, c: Array<Certificate>?) { chaves[a] = k }
    override fun engineSetKeyEntry(a: String, k: ByteArray, c: Array<Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(a: String, c: Certificate) = throw UnsupportedOperationException()
    override fun engineStore(o: OutputStream, s: CharArray?) = throw UnsupportedOperationException()
    override fun engineGetCertificateChain(a: String): Array<Certificate>? = null
    override fun engineGetCertificate(a: String): Certificate? = null
    override fun engineGetCertificateAlias(c: Certificate): String? = null
    override fun engineGetCreationDate(a: String): Date? = null
    override fun engineIsCertificateEntry(a: String) = false
  }

  class Gerador : KeyGeneratorSpi() {
    private lateinit var spec: KeyGenParameterSpec
    override fun engineInit(p: AlgorithmParameterSpec, r: SecureRandom?) { spec = p as KeyGenParameterSpec }
    override fun engineInit(r: SecureRandom?) = throw UnsupportedOperationException()
    override fun engineInit(n: Int, r: SecureRandom?) = throw UnsupportedOperationException()
    /**
     * Keys here are plain SecretKeySpec bytes held in this process's memory and cleared by
     * instalar(); the Android Keystore keeps keys inside the keystore across restarts and enforces
     * the purposes and block modes set in the KeyGenParameterSpec, which this stub ignores.
     */
    override fun engineGenerateKey(): SecretKey =
      SecretKeySpec(ByteArray(spec.keySize / 8).also { SecureRandom().nextBytes(it) }, "AES").also { chaves[spec.keystoreAlias] = it }
  }
}
