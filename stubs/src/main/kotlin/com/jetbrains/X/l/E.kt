// Stand-in for the licence server client (its names are kept as the dock's licence fetcher imports
// them). The licence server can't be had: every request form is refused with an ERROR response
// whose message says so. No licence is ever issued.
package com.jetbrains.X.l

import com.jetbrains.ls.responses.AbstractResponse
import com.jetbrains.ls.responses.ResponseCode

object E {
  // anonymous trial licence
  fun X(productCode: String, version: Int, edition: String, buildDateEpochMillis: Long, key: Long): AbstractResponse =
    refuse("anonymous trial licence", productCode)

  // licence of a user
  fun X(key: Long, userId: String, productCode: String, version: Int, edition: String, buildDateEpochMillis: Long): AbstractResponse =
    refuse("licence", productCode)

  // trial licence of a user
  fun X(
    key0: Char,
    userId: String,
    productCode: String,
    key1: Char,
    version: Int,
    edition: String,
    buildDateEpochMillis: Long,
    extras: List<String>,
    key2: Int,
    options: Any?,
  ): AbstractResponse =
    refuse("trial licence", productCode)

  private fun refuse(kind: String, productCode: String): AbstractResponse =
    AbstractResponse(ResponseCode.ERROR, "licence server is not available: no $kind for $productCode")
}
