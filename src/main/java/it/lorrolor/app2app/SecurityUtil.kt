package it.lorrolor.app2app

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.util.Base64

/**
 * The RSA key pair of this device: the public half is stored at the gateway on enrolment, the
 * private half signs the payment assertions.
 */
internal object SecurityUtil {
    private val keyPair: KeyPair by lazy {
        KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    }

    /** X.509 encoding of the public key, in Base64 */
    fun getPublicKey(): String = Base64.getEncoder().encodeToString(keyPair.public.encoded)

    fun getPrivateKey(): PrivateKey = keyPair.private
}
