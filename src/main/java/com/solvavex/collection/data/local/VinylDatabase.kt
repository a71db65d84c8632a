package com.solvavex.collection.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Base Room de la collection, fichier "vinyls.db" (lu aussi par la sauvegarde et la synchro). */
@Database(entities = [Vinyl::class], version = 7, exportSchema = false)
abstract class VinylDatabase : RoomDatabase() {
    abstract fun vinylDao(): VinylDao

    companion object {
        @Volatile
        private var instance: VinylDatabase? = null

        /** Each migration adds one group of Vinyl's columns, in the order the entity lists them. */
        private fun addColumns(from: Int, vararg columns: String) = object : Migration(from, from + 1) {
            override fun migrate(db: SupportSQLiteDatabase) {
                columns.forEach { db.execSQL("ALTER TABLE solvavex ADD COLUMN $it") }
            }
        }

        val MIGRATION_1_2 = addColumns(1, "tracklist TEXT")
        val MIGRATION_2_3 = addColumns(
            2, "status TEXT NOT NULL DEFAULT 'POSSEDE'", "owner TEXT", "notes TEXT", "alertPrice REAL",
        )
        val MIGRATION_3_4 = addColumns(3, "alertPriceNM REAL", "alertPriceVGplus REAL", "alertPriceM REAL")
        val MIGRATION_4_5 = addColumns(
            4, "marketPrice REAL", "marketMedian REAL", "marketCurrency TEXT",
            "previousMarketPrice REAL", "priceCheckedAt INTEGER",
        )
        val MIGRATION_5_6 = addColumns(5, "dateAdded INTEGER NOT NULL DEFAULT 0")
        val MIGRATION_6_7 = addColumns(6, "dateUpdated INTEGER NOT NULL DEFAULT 0")

        fun get(context: Context): VinylDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, VinylDatabase::class.java, "vinyls.db")
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6, MIGRATION_6_7)
                    .build()
                    .also { instance = it }
            }

        /** Closes the open database, so its file can be replaced; the next get() opens it again. */
        fun closeAndReset() {
            synchronized(this) {
                instance?.close()
                instance = null
            }
        }
    }
}
