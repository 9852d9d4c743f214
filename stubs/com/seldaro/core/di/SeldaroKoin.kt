// Stand-in for the maker's core DI module (com.seldaro.core.di): resolves from the Koin that the app
// started; it registers nothing.
package com.seldaro.core.di

import org.koin.mp.KoinPlatform

object SeldaroKoin {
    inline fun <reified T : Any> get(): T = KoinPlatform.getKoin().get()
}
