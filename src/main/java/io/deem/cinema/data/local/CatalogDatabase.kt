/*
 * The catalog cache database. Room's builder finds CatalogDatabase_Impl beside this class; the one
 * built instance is kept in the companion so every repository shares it.
 */
package io.deem.cinema.data.local

import androidx.room.RoomDatabase
import unnamed.CatalogClient

abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogClient

    companion object {
        @Volatile
        var instance: CatalogDatabase? = null
    }
}
