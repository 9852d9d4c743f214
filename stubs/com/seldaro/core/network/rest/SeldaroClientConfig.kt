// Stand-in for the maker's REST client configuration (com.seldaro.core.network.rest): only the app id,
// which the app sets once.
package com.seldaro.core.network.rest

object SeldaroClientConfig {
    var appId: String = ""
}
