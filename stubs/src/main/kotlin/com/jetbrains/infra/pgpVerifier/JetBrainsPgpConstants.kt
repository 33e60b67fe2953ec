// Stand-in for the constants of the PGP verifier. The vendor's master key can't be had: this is a
// public key generated for the stand-in (ed25519, "Stand-in downloads master key"), whose private
// key was not kept, so no key in a downloaded key file can be certified by it.
package com.jetbrains.infra.pgpVerifier

object JetBrainsPgpConstants {
  const val JETBRAINS_DOWNLOADS_PGP_MASTER_PUBLIC_KEY: String = """
-----BEGIN PGP PUBLIC KEY BLOCK-----

mDMEayJ5HxYJKwYBBAHaRw8BAQdAVy4Ca6R5HYXTTg9jN9anqw4R+c9dYz8aH1o8
OFbWkDq0HVN0YW5kLWluIGRvd25sb2FkcyBtYXN0ZXIga2V5iJAEExYIADgWIQRt
IPcBxKHtDcN6RmaT4rOGqYdQAwUCayJ5HwIbAQULCQgHAgYVCgkICwIEFgIDAQIe
AQIXgAAKCRCT4rOGqYdQA91/AP4xLvizA7x0qOxzSAua2G796SyEcUdOQBvPulno
j2deLwD9HxT0u3etheRDSB3JzQOLouV6Dy3pk43AMdbEqqhAcAo=
=v2lX
-----END PGP PUBLIC KEY BLOCK-----
"""
}
