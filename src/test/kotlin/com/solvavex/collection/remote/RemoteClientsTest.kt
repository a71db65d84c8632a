/*
 * Builds each client with a lambda for its credential, wraps it in its repository and points it at
 * MockWebServer through baseUrlsAt. Each canned reply is enqueued before the call that consumes
 * it. takeRequest then returns the recorded request, so paths, query strings, headers and bodies
 * can be checked. Because the credential lambda is read per request, changing the captured token
 * between calls shows up in the next request.
 */
package com.solvavex.collection.remote

import android.app.Application
import com.solvavex.collection.baseUrlsAt
import com.solvavex.collection.json
import com.solvavex.collection.remote.discogs.DiscogsClient
import com.solvavex.collection.remote.discogs.DiscogsRepository
import com.solvavex.collection.remote.gemini.GeminiClient
import com.solvavex.collection.remote.gemini.GeminiRepository
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Discogs and Gemini clients as VinylApplication builds them, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RemoteClientsTest {
    @get:Rule val server = MockWebServer()
    @get:Rule val baseUrls = baseUrlsAt(server)

    @Test
    fun discogsSendsTheCurrentTokenAndDecodes() = runBlocking {
        var token = "abc"
        val discogs = DiscogsRepository(DiscogsClient { token }.api)
        // The reply carries a key the model does not use, and the test expects decoding to succeed
        // anyway, with cover_image read into coverImage.
        server.enqueue(json("""{"pagination":{"items":1},"results":[{"id":3,"type":"release","title":"Air - Moon Safari",
            "format":["Vinyl","LP"],"cover_image":"http://img/3.png","extra":1}]}"""))
        val results = discogs.searchText("moon safari")
        assertEquals("http://img/3.png", results.single().coverImage)
        val search = server.takeRequest()
        // The space in the query is sent as %20.
        assertEquals("/database/search?q=moon%20safari", search.path)
        assertEquals("Discogs token=abc", search.getHeader("Authorization"))

        // The lambda reads this var at request time, so the next request must carry the new token.
        token = "def"
        server.enqueue(json("""{"id":3,"title":"Moon Safari","year":1998,"artists":[{"name":"Air"}],
            "labels":[{"name":"Source","catno":"V2848"}],"tracklist":[{"position":"A1","title":"La Femme d'Argent"}]}"""))
        val release = discogs.getRelease(3)
        assertEquals("Source", release.labels.single().name)
        assertEquals("Discogs token=def", server.takeRequest().getHeader("Authorization"))

        server.enqueue(json("""{"num_for_sale":4,"lowest_price":{"value":21.5,"currency":"EUR"}}"""))
        // The price is compared exactly (delta 0.0), and the stats call asks for EUR in its query
        // string.
        assertEquals(21.5, discogs.getMarketStats(3).lowestPrice!!.value, 0.0)
        assertEquals("/marketplace/stats/3?curr_abbr=EUR", server.takeRequest().path)

        server.enqueue(json("""{"Near Mint (NM or M-)":{"currency":"EUR","value":30.0}}"""))
        assertEquals(30.0, discogs.getPriceSuggestions(3).getValue("Near Mint (NM or M-)").value, 0.0)
    }

    @Test
    fun geminiPostsTheImageAndValidatesTheGuess() = runBlocking {
        val gemini = GeminiRepository(GeminiClient { "key-1" }.api)
        // candidate splices the text raw into JSON, hence the doubled escapes. The model's text
        // becomes a fenced json block with real newlines, and the repository is expected to read
        // the guess out of it.
        server.enqueue(json(candidate("```json\\n{\\\"artist\\\": \\\"Air\\\", \\\"album\\\": \\\"Moon Safari\\\"}\\n```")))
        val guess = gemini.identifyCover(byteArrayOf(1, 2, 3))!!
        assertEquals("Air", guess.artist)
        assertEquals("Moon Safari", guess.album)
        val request = server.takeRequest()
        // Only the prefix and suffix are checked, so the model name in the path is left free.
        assertTrue(request.path!!.startsWith("/v1beta/models/") && request.path!!.endsWith(":generateContent"))
        assertEquals("key-1", request.getHeader("x-goog-api-key"))
        // The three input bytes go out base64-encoded as inline_data with an image/jpeg mime type.
        assertTrue(request.body.readUtf8().contains("\"inline_data\":{\"mime_type\":\"image/jpeg\",\"data\":\"AQID\"}"))

        // A guess with blank artist and album gives null, and so does a reply with no candidates,
        // instead of throwing.
        server.enqueue(json(candidate("{\\\"artist\\\": \\\"\\\", \\\"album\\\": \\\"\\\"}")))
        assertNull(gemini.identifyCover(byteArrayOf(4)))
        server.enqueue(json("""{"candidates":[]}"""))
        assertNull(gemini.identifyCover(byteArrayOf(5)))
    }

    /**
     * The text is not escaped here, so callers pass it already JSON-escaped.
     */
    private fun candidate(text: String) = """{"candidates":[{"content":{"parts":[{"text":"$text"}]}}]}"""
}
