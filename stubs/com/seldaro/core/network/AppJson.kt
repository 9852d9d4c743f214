// Stand-in for the maker's core network module (com.seldaro.core.network): the app's shared Json.
package com.seldaro.core.network

import kotlinx.serialization.json.Json

object AppJson {
    val json: Json = Json { ignoreUnknownKeys = true }
}
