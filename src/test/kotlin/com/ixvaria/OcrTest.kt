/*
 * Covers the timetable photo path with the service URLs pointing at a closed port. It picks a
 * gallery image on the Sadqa screen and fills the form, reads a drawn six-row LED board through
 * MosqueOcrEngine, checks OcrViewModel's error for a blank photo, and rectifies a skewed
 * quadrilateral with PhotoBitmap.rectify. OcrPhotoSectionTest hosts OcrPhotoSection alone and
 * delivers a camera result after state restoration. Images come from Boards and are written to the
 * app cache so they can be passed as file Uris.
 */
package com.ixvaria

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.StateRestorationTester
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixvaria.data.ocr.MosqueOcrEngine
import com.ixvaria.data.ocr.OcrPhotoSection
import com.ixvaria.data.ocr.OcrState
import com.ixvaria.data.ocr.OcrViewModel
import com.ixvaria.data.ocr.PhotoBitmap
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The timetable photo: choosing, cropping, rectifying and reading it. */
@RunWith(AndroidJUnit4::class)
class OcrTest {
    private val host = AppHost(services = false)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    /**
     * Rows run Fajr, Dhuhr, Asr, Maghrib, Isha and Jummah. With no suffix, Fajr reads as AM and
     * the rest as PM, so 8:00 becomes 8:00 PM.
     */
    private val times = listOf("5:30", "1:15", "4:45", "6:10", "8:00", "1:30")

    @Test
    fun aChosenPhotoIsCroppedAndItsTimesFillTheForm() {
        val photo = Boards.save(Boards.led(times), File(host.app.cacheDir, "led.png"))
        compose.onNodeWithText("Sadqa").performClick()
        compose.onNodeWithText("Choose from gallery").performClick()
        val activity = shadowOf(compose.activity)
        // The gallery request is taken from the shadow and answered with the saved file's Uri, as
        // if the user had picked it.
        val request = activity.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.waitForText("Crop and read times")
        compose.onNodeWithText("Six-row LED board: Fajr to Jummah").assertExists()
        // The crop button starts disabled, and runCatching turns the failed assertion into false
        // so the wait keeps polling.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithText("Crop and read times").assertIsEnabled() }.isSuccess }
        compose.onNodeWithText("Crop and read times").performClick()
        // Waits longer than elsewhere for the reading to finish, then checks the remaining times,
        // including Jummah's 1:30 PM.
        compose.waitUntil(60_000) { compose.onAllNodesWithText("8:00 PM").fetchSemanticsNodes().isNotEmpty() }
        listOf("5:30 AM", "1:15 PM", "4:45 PM", "6:10 PM", "1:30 PM").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithContentDescription("Fajr photo row").assertExists()
    }

    @Test
    fun sixRowBoardIsReadThroughItsLedRows() = runBlocking {
        val photo = Boards.save(Boards.led(times), File(host.app.cacheDir, "led.png"))
        // With sixRowBoard set, the five daily times land in jamaatTimes by name and the sixth row
        // in jumuahTime, and the confidence is expected to be exactly 0.8.
        val result = MosqueOcrEngine(host.app).extractTimesFromImage(Uri.fromFile(photo), sixRowBoard = true)
        assertEquals(listOf("5:30 AM", "1:15 PM", "4:45 PM", "6:10 PM", "8:00 PM"), listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha").map { result.jamaatTimes[it] })
        assertEquals("1:30 PM", result.jumuahTime)
        assertEquals(0.8f, result.confidence)
    }

    @Test
    fun aPhotoWithNoTimesEndsInError() {
        // An all-white image has no rows to isolate.
        val blank = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val model = OcrViewModel(host.app)
        model.processPhoto(Uri.fromFile(Boards.save(blank, File(host.app.cacheDir, "blank.png"))), sixRowBoard = true)
        // The model posts its state on the main thread, so the main looper is run until an Error
        // appears.
        idleUntil(30_000) { model.ocrState.value is OcrState.Error }
        assertEquals("Could not isolate six prayer rows. Reading identifiable Arabic labels only.", (model.ocrState.value as OcrState.Error).message)
    }

    @Test
    fun cropRectifiesASkewedBoard() {
        // A green quadrilateral with a red dot where its diagonals cross, on white.
        val corners = floatArrayOf(120f, 80f, 520f, 140f, 480f, 420f, 90f, 360f)
        val photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        val quad = Path().apply { moveTo(corners[0], corners[1]); (1..3).forEach { lineTo(corners[2 * it], corners[2 * it + 1]) }; close() }
        val canvas = Canvas(photo)
        canvas.drawPath(quad, Paint().apply { color = Color.GREEN })
        val (cx, cy) = crossing(corners)
        canvas.drawCircle(cx, cy, 12f, Paint().apply { color = Color.RED })
        // The top edge is √(400² + 60²) ≈ 404.5 and the bottom ≈ 394.6, so width 404 follows the
        // longer one. The sides are ≈ 281.6 and 282.8, and height 282 lies within the 2-pixel
        // tolerance of both.
        val board = PhotoBitmap.rectify(photo, corners)
        assertTrue("width ${board.width}", abs(board.width - 404) <= 2)
        assertTrue("height ${board.height}", abs(board.height - 282) <= 2)
        // A perspective map sends the crossing of the diagonals to the crossing of the rectangle's
        // diagonals, its centre, so the 12-pixel red dot must be there.
        assertEquals(Color.RED, board.getPixel(board.width / 2, board.height / 2))
        // Points 6 pixels in from each corner must be green, so each corner lands on the
        // quadrilateral with no white margin.
        listOf(6 to 6, board.width - 6 to 6, board.width - 6 to board.height - 6, 6 to board.height - 6)
            .forEach { (x, y) -> assertEquals("corner $x,$y", Color.GREEN, board.getPixel(x, y)) }
    }

    /** Where the quadrilateral's diagonals cross. */
    private fun crossing(p: FloatArray): Pair<Float, Float> {
        // Diagonal one runs from corner 0 to corner 2, and diagonal two from corner 1 to corner 3.
        val (x1, y1, x3, y3) = listOf(p[0], p[1], p[4], p[5])
        val (x2, y2, x4, y4) = listOf(p[2], p[3], p[6], p[7])
        // d is the cross product of the two diagonal directions and would be zero if they were
        // parallel. t is the fraction along diagonal one where they meet.
        val d = (x1 - x3) * (y2 - y4) - (y1 - y3) * (x2 - x4)
        val t = ((x1 - x2) * (y2 - y4) - (y1 - y2) * (x2 - x4)) / d
        return x1 + t * (x3 - x1) to y1 + t * (y3 - y1)
    }
}

/** The photo section's camera capture, when the activity is recreated while the camera app is open. */
@RunWith(AndroidJUnit4::class)
class OcrPhotoSectionTest {
    private val host = AppHost(services = false)
    /**
     * OcrPhotoSection is shown alone in a bare ComponentActivity rather than in MainActivity.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The app's manifest declares no plain ComponentActivity for the section to be shown in.
    private val declared = object : ExternalResource() {
        // Runs before the compose rule starts the activity, so the activity is registered in time.
        override fun before() {
            shadowOf(host.app.packageManager).addActivityIfNotPresent(ComponentName(host.app, ComponentActivity::class.java))
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(declared).around(compose)

    @Test
    fun aPhotoTakenAcrossRecreationIsRead() {
        // StateRestorationTester saves and restores the composition's saveable state, as an
        // activity recreation would.
        val restoration = StateRestorationTester(compose)
        restoration.setContent { OcrPhotoSection(onTimesExtracted = {}) }
        compose.onNodeWithText("Take Photo of Timetable").performClick()
        val activity = shadowOf(compose.activity)
        val request = activity.nextStartedActivityForResult
        // Restoring between the camera request and its result means whatever the section kept for
        // the capture must survive through saved state.
        restoration.emulateSavedInstanceStateRestore()
        // The result is RESULT_OK with no data Intent.
        activity.receiveResult(request.intent, Activity.RESULT_OK, null)
        // Reaching "Could not read timetable" shows that the result got to the restored section
        // and a reading was attempted.
        idleUntil { compose.onAllNodesWithText("Could not read timetable").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Could not read timetable").assertExists()
    }
}
