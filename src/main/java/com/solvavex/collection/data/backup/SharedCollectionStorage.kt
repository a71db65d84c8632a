package com.solvavex.collection.data.backup

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.solvavex.collection.data.local.VinylDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Gère le téléchargement et le déchiffrement d'une collection partagée,
 * puis l'ouverture d'une Room DB dédiée.
 *
 * Fichiers stockés dans filesDir/shared_collections/shared_<id>.db
 */
object SharedCollectionStorage {

    private const val TAG = "SharedStorage"
    private const val DIR_NAME = "shared_collections"

    fun dir(context: Context): File {
        val d = File(context.filesDir, DIR_NAME)
        d.mkdirs()
        return d
    }

    fun file(context: Context, id: String): File = File(dir(context), "shared_${id.trim()}.db")

    /**
     * Télécharge le fichier chiffré, le déchiffre en mémoire et ouvre une Room DB.
     * Retourne null si le téléchargement échoue, si les données sont trop petites
     * ou en cas d'erreur.
     */
    suspend fun downloadAndOpen(
        context: Context,
        id: String,
        host: String,
        user: String,
        pass: String
    ): VinylDatabase? = withContext(Dispatchers.IO) {
        try {
            val encryptedData = FtpSync.download(host, user, pass, id) ?: return@withContext null
            if (encryptedData.size < 1000) return@withContext null

            // Déchiffre avec l'identifiant de la collection
            val decrypted = Crypto.decrypt(id, encryptedData)
            if (decrypted.size < 1000) return@withContext null

            val dest = file(context, id)
            dest.parentFile?.mkdirs()
            dest.writeBytes(decrypted)

            // Ouvre une Room DB dédiée avec toutes les migrations
            Room.databaseBuilder(
                context.applicationContext,
                VinylDatabase::class.java,
                dest.absolutePath
            )
                .addMigrations(
                    VinylDatabase.MIGRATION_1_2,
                    VinylDatabase.MIGRATION_2_3,
                    VinylDatabase.MIGRATION_3_4,
                    VinylDatabase.MIGRATION_4_5,
                    VinylDatabase.MIGRATION_5_6,
                    VinylDatabase.MIGRATION_6_7
                )
                .build()
        } catch (e: Exception) {
            Log.e(TAG, "Error opening shared collection $id", e)
            null
        }
    }

    fun clear(context: Context, id: String) {
        file(context, id).delete()
    }
}
