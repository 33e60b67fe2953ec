// Stand-in for the PGP signature verifier of downloads, built on BouncyCastle (bcpg).
//
// verifySignature checks a detached signature (armored or binary) of a file:
// - the signature's key is looked up in masterKey, then in keys (one or more public key blocks);
//   a key not found there fails;
// - the signature must verify over the file's bytes;
// - a key taken from keys must be trusted through masterKey: its primary key carries a user id
//   certification made by a master key, and a signing subkey carries its primary key's binding
//   signature; both are verified.
// Any failure throws. JetBrainsPgpConstants holds the master key: the vendor's key can't be had, so
// it is a stand-in public key generated for this purpose, whose private key was not kept.
package com.jetbrains.infra.pgpVerifier

import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Path
import org.bouncycastle.bcpg.ArmoredInputStream
import org.bouncycastle.openpgp.PGPCompressedData
import org.bouncycastle.openpgp.PGPException
import org.bouncycastle.openpgp.PGPPublicKey
import org.bouncycastle.openpgp.PGPPublicKeyRing
import org.bouncycastle.openpgp.PGPSignature
import org.bouncycastle.openpgp.PGPSignatureList
import org.bouncycastle.openpgp.PGPUtil
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider
import org.bouncycastle.jce.provider.BouncyCastleProvider

interface PgpSignaturesVerifierLogger {
  fun info(message: String)
}

class PgpSignaturesVerifier(private val logger: PgpSignaturesVerifierLogger) {
  private val verifierProvider = JcaPGPContentVerifierBuilderProvider().setProvider(BouncyCastleProvider())

  fun verifySignature(file: Path, signature: InputStream, keys: InputStream, masterKey: InputStream) {
    val masterRings = readKeyRings(masterKey)
    val keyRings = readKeyRings(keys)
    val fileSignature = readSignature(signature)
    val keyId = fileSignature.keyID
    val masterRing = masterRings.firstOrNull { it.getPublicKey(keyId) != null }
    val ring = masterRing ?: keyRings.firstOrNull { it.getPublicKey(keyId) != null }
               ?: throw PGPException("signing key ${keyId.toKeyText()} is unknown")
    val key = ring.getPublicKey(keyId)

    fileSignature.init(verifierProvider, key)
    Files.newInputStream(file).use { input ->
      val buffer = ByteArray(8192)
      while (true) {
        val read = input.read(buffer)
        if (read < 0) break
        fileSignature.update(buffer, 0, read)
      }
    }
    if (!fileSignature.verify()) throw PGPException("signature of $file does not verify with key ${keyId.toKeyText()}")
    logger.info("signature of $file verified with key ${keyId.toKeyText()}")

    if (masterRing == null) {
      checkCertified(ring.publicKey, masterRings)
    }
    if (key.keyID != ring.publicKey.keyID) {
      checkBound(key, ring.publicKey)
    }
  }

  private fun checkCertified(primary: PGPPublicKey, masterRings: List<PGPPublicKeyRing>) {
    for (userId in primary.userIDs) {
      for (certification in primary.getSignaturesForID(userId)) {
        if (certification.signatureType !in certificationTypes) continue
        val masterKey = masterRings.firstNotNullOfOrNull { it.getPublicKey(certification.keyID) } ?: continue
        certification.init(verifierProvider, masterKey)
        if (certification.verifyCertification(userId, primary)) {
          logger.info("key ${primary.keyID.toKeyText()} ($userId) is certified by master key ${masterKey.keyID.toKeyText()}")
          return
        }
      }
    }
    throw PGPException("key ${primary.keyID.toKeyText()} is not certified by the master key")
  }

  private fun checkBound(subkey: PGPPublicKey, primary: PGPPublicKey) {
    for (binding in subkey.getSignaturesOfType(PGPSignature.SUBKEY_BINDING)) {
      if (binding.keyID != primary.keyID) continue
      binding.init(verifierProvider, primary)
      if (binding.verifyCertification(primary, subkey)) return
    }
    throw PGPException("subkey ${subkey.keyID.toKeyText()} is not bound to key ${primary.keyID.toKeyText()}")
  }

  // Reads every key ring of every public key block in the stream, armored or binary.
  private fun readKeyRings(input: InputStream): List<PGPPublicKeyRing> {
    val bytes = input.readBytes().inputStream()
    val rings = mutableListOf<PGPPublicKeyRing>()
    while (bytes.available() > 0) {
      val decoded = PGPUtil.getDecoderStream(bytes)
      for (item in JcaPGPObjectFactory(decoded)) {
        if (item is PGPPublicKeyRing) rings.add(item)
      }
      if (decoded !is ArmoredInputStream) break
    }
    if (rings.isEmpty()) throw PGPException("no public key found")
    return rings
  }

  private fun readSignature(input: InputStream): PGPSignature {
    var item = JcaPGPObjectFactory(PGPUtil.getDecoderStream(input)).nextObject()
    if (item is PGPCompressedData) item = JcaPGPObjectFactory(item.dataStream).nextObject()
    return (item as? PGPSignatureList)?.firstOrNull() ?: throw PGPException("no signature found")
  }

  private fun Long.toKeyText(): String = java.lang.Long.toHexString(this).uppercase()

  private val certificationTypes = setOf(
    PGPSignature.DEFAULT_CERTIFICATION,
    PGPSignature.NO_CERTIFICATION,
    PGPSignature.CASUAL_CERTIFICATION,
    PGPSignature.POSITIVE_CERTIFICATION,
  )
}
