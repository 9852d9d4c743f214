// Stand-in for the maker's key-value storage module (com.seldaro.storage.store): string values kept in
// a properties file, so that what is stored survives a restart.
package com.seldaro.storage.store

import java.io.File
import java.util.Properties
import java.util.concurrent.ConcurrentHashMap

class UserDefaults(private val file: File) {
    private val values = Properties().apply { if (file.exists()) file.inputStream().use { load(it) } }

    @Synchronized
    fun store(key: String, value: String) {
        values.setProperty(key, value)
        file.parentFile?.mkdirs()
        file.outputStream().use { values.store(it, null) }
    }

    /** The stored value, or "" when [key] was never stored. */
    @Synchronized
    fun retrieve(key: String): String = values.getProperty(key, "")

    companion object {
        /** The system property that names the file behind [shared]. */
        const val FILE_PROPERTY = "seldaro.userdefaults.file"

        private val byPath = ConcurrentHashMap<String, UserDefaults>()

        /** One instance per file: the one that [FILE_PROPERTY] names, else one under the user's home. */
        fun shared(): UserDefaults {
            val path = System.getProperty(FILE_PROPERTY)
                ?: File(System.getProperty("user.home"), ".seldaro/user-defaults.properties").path
            return byPath.getOrPut(path) { UserDefaults(File(path)) }
        }
    }
}
