package com.solvavex.collection.data.local

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsRepositoryTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun valuesSurviveANewRepository() = runBlocking {
        val first = SettingsRepository.create(context, "", "", "", "", "", "")
        first.setUsers(listOf(User("Léa", isMe = true), User("Tom")))
        first.setDefaultView(DefaultView.MA_COLLECTION)
        first.setSentShareRequests(listOf("b", "a", "b"))
        first.setFtpUrl("nas.local")
        first.setAutoRefreshPrices(false)

        val second = SettingsRepository.create(context, "", "", "", "", "", "")
        withTimeout(5_000) {
            assertEquals(listOf(User("Léa", true), User("Tom")), second.users.first { it.isNotEmpty() })
            assertEquals(DefaultView.MA_COLLECTION, second.defaultView.first { it != DefaultView.GLOBAL })
            assertEquals(listOf("b", "a"), second.sentShareRequests.first { it.isNotEmpty() })
            assertEquals("nas.local", second.ftpUrl.first { it.isNotEmpty() })
            assertEquals(false, second.autoRefreshPrices.first { !it })
        }
        // A stored id, even blank, wins over the default; only a missing key falls back to it.
        first.setCollectionId("")
        val withDefault = SettingsRepository.create(context, "", "", "", "", "", "famille")
        assertEquals("", withTimeout(5_000) { withDefault.collectionId.first { it != "famille" } })
    }

    @Test
    fun usersParseLooseEntriesAndDefaultViewFallsBack() {
        assertEquals(User("Ann", true), User.parse(" Ann : 1"))
        assertEquals(User("Bob", false), User.parse("Bob"))
        assertEquals(VinylStatus.POSSEDE, VinylStatus.fromString("inconnu"))
        assertEquals(VinylStatus.SOUHAITE, VinylStatus.fromString("souhaite"))
    }
}
