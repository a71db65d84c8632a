/*
 * Tests the scan screen with a ScanViewModel built from a fresh app's repositories. baseUrlsAt
 * routes Discogs and Gemini calls to MockWebServer. The barcode test feeds synthetic frames
 * straight into BarcodeAnalyzer, with no camera involved. The gallery test answers the picker
 * intent with a generated PNG. Replies are enqueued in the order the view model makes its calls,
 * and takeRequest then checks each request's path and body.
 */
package com.solvavex.collection.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import com.solvavex.collection.VinylApplication
import com.solvavex.collection.baseUrlsAt
import com.solvavex.collection.freshApp
import com.solvavex.collection.json
import com.solvavex.collection.waitFor
import com.solvavex.collection.ui.screens.scan.BarcodeAnalyzer
import com.solvavex.collection.ui.screens.scan.BarcodeDetectedHandler
import com.solvavex.collection.ui.screens.scan.ScanScreen
import com.solvavex.collection.ui.screens.scan.ScanViewModel
import java.io.File
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The scan tab: camera frames and a gallery pick, against a MockWebServer for Discogs and Gemini. */
@RunWith(RobolectricTestRunner::class)
class ScanScreenTest {
    /**
     * An activity-backed rule, so rule.activity can be shadowed to answer the gallery intent.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val tmp = TemporaryFolder()
    @get:Rule val server = MockWebServer()
    @get:Rule val baseUrls = baseUrlsAt(server)

    @Test
    fun barcodeFramesShowTheirDiscogsResults() {
        val app = freshApp()
        // The camera binding itself fails quietly here: there is no camera under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val vm = scanViewModel(app)
        val opened = mutableListOf<String>()
        // The open callback records each request as kind/id.
        rule.setContent { ScanScreen(vm) { kind, id -> opened += "$kind/$id" } }
        // Only one search reply is queued.
        server.enqueue(json(RESULTS.replace("ID", "11").replace("TITLE", "Jean-Michel Jarre - Oxygène")))
        val analyzer = BarcodeAnalyzer(BarcodeDetectedHandler(vm))
        // A blank frame holds no barcode and must not start a search.
        analyzer.analyze(frame(null))
        // The same code read twice yields one search, as the request count below shows.
        repeat(2) { analyzer.analyze(frame("3700187661236")) }
        rule.waitFor { vm.results.value.isNotEmpty() }
        assertEquals("/database/search?barcode=3700187661236", server.takeRequest().path)
        assertEquals(1, server.requestCount)
        rule.onNodeWithText("Code-barres : 3700187661236").assertExists()

        // The add button is picked inside the result's own row.
        rule.onNode(hasContentDescription("Ajouter comme possédé") and hasAnyAncestor(hasText("Jean-Michel Jarre - Oxygène"))).performClick()
        val collection = { runBlocking { app.collectionRepository.observeAll().first() } }
        rule.waitFor { collection().isNotEmpty() }
        val added = collection().single()
        // The title loses its artist prefix, the status is owned, and the release id comes from
        // the result.
        assertEquals(listOf("Oxygène", "POSSEDE", 11L), listOf(added.title, added.status, added.discogsReleaseId))
        rule.onNodeWithText("Jean-Michel Jarre - Oxygène").performClick()
        // Clicking the result opens it as a release with its id.
        assertEquals(listOf("release/11"), opened)
    }

    @Test
    fun galleryCoverGoesThroughGeminiToDiscogs() {
        val vm = scanViewModel(freshApp())
        rule.setContent { ScanScreen(vm) { _, _ -> } }
        // Switches the scan to cover mode.
        rule.onNodeWithText("Pochette").performClick()
        val cover = tmp.newFile("cover.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Replies in call order: the Gemini guess, then the Discogs search built from it.
        server.enqueue(json(gemini("""{\"artist\": \"Air\", \"album\": \"Moon Safari\"}""")))
        server.enqueue(json(RESULTS.replace("ID", "2").replace("TITLE", "Air - Moon Safari")))
        pickFromGallery(cover)
        rule.waitFor { vm.results.value.isNotEmpty() }
        val request = server.takeRequest()
        assertTrue(request.path!!.endsWith(":generateContent"))
        // The picked image goes out re-encoded as JPEG (base64 of FF D8 FF starts with "/9j/").
        assertTrue(request.body.readUtf8().contains("\"mime_type\":\"image/jpeg\",\"data\":\"/9j/"))
        // The search text joins the guessed artist and album with a space.
        assertEquals("/database/search?q=Air%20Moon%20Safari", server.takeRequest().path)
        rule.onNodeWithText("Air - Moon Safari").assertExists()

        // A blank guess is expected to end in the not-recognised error.
        server.enqueue(json(gemini("""{\"artist\": \"\", \"album\": \"\"}""")))
        // Starts a new scan before the second pick.
        rule.onNodeWithText("Nouveau scan").performClick()
        pickFromGallery(cover)
        rule.waitFor { vm.state.value.error != null }
        rule.onNodeWithText("Pochette non reconnue").assertExists()
    }

    private fun scanViewModel(app: VinylApplication) =
        ScanViewModel.Factory(app.discogsRepository, app.geminiRepository, app.collectionRepository, app.settingsRepository)
            .create(ScanViewModel::class.java)

    private fun pickFromGallery(file: File) {
        rule.onNodeWithText("Galerie").performClick()
        val activity = shadowOf(rule.activity)
        val request = activity.nextStartedActivityForResult
        // The gallery opens through ACTION_GET_CONTENT and is answered with RESULT_OK and the
        // file's URI.
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** A camera frame whose luminance (Y) plane shows [code], or a blank frame. */
    private fun frame(code: String?): ImageProxy {
        // A blank frame still encodes a code to get the same 300×80 size, but all its pixels are
        // set light below.
        val matrix = EAN13Writer().encode(code ?: "0000000000000", BarcodeFormat.EAN_13, 300, 80)
        val stride = matrix.width
        // Row-major: pixel i sits at x = i % stride, y = i / stride. A bar is 0 (dark) and every
        // other pixel is -1, which as an unsigned byte is 255, full brightness.
        val luma = ByteArray(stride * matrix.height) { i -> if (code != null && matrix[i % stride, i / stride]) 0 else -1 }
        // One byte per pixel and a row stride equal to the width, so rows have no padding.
        val plane = object : ImageProxy.PlaneProxy {
            override fun getRowStride() = stride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
        }
        // A dynamic proxy implements ImageProxy. Only width, height and planes answer, and every
        // other method returns null.
        return Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ImageProxy::class.java)) { _, method, _ ->
            when (method.name) {
                "getWidth" -> matrix.width
                "getHeight" -> matrix.height
                "getPlanes" -> arrayOf(plane)
                else -> null
            }
        } as ImageProxy
    }

    /**
     * Wraps the text raw into a Gemini reply, so the caller passes it already JSON-escaped.
     */
    private fun gemini(text: String) = """{"candidates":[{"content":{"parts":[{"text":"$text"}]}}]}"""

    private companion object {
        /**
         * ID and TITLE are replaced in each test.
         */
        const val RESULTS = """{"results":[{"id":ID,"type":"release","title":"TITLE","format":["Vinyl","LP"],"country":"France"}]}"""
    }
}
