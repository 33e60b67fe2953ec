// Stand-in for the licence server's response types, as the dock's licence fetcher reads them. The
// licence server stand-in (com.jetbrains.X.l.E) answers every request with an ERROR response, so
// the other response types and assets are never issued here.
package com.jetbrains.ls.responses

enum class ResponseCode { ERROR }

open class AbstractResponse(val responseCode: ResponseCode, val message: String?)

class ObtainLicenseResponse(responseCode: ResponseCode, message: String?, val assets: List<EncodedAsset>) :
  AbstractResponse(responseCode, message)

class ObtainTrialResponse(responseCode: ResponseCode, message: String?, val asset: EncodedAsset) :
  AbstractResponse(responseCode, message)

class ObtainAnonTrialResponse(responseCode: ResponseCode, message: String?, val asset: EncodedAsset) :
  AbstractResponse(responseCode, message)

abstract class EncodedAsset {
  abstract fun decode(): DecodedAsset
}

class DecodedAsset(val licenseKey: String?)
