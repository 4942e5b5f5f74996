/*
 * Robolectric tests that use MainActivity only through its views, against an in-process
 * TransferService on a port picked by the OS, whose URL is set as a system property before each
 * launch. The activity's work runs on background threads and posts results to the main looper, so
 * every check waits in until, which idles that looper. Sending feeds a fake document to the shadow
 * content resolver and returns the picker result by hand, and the service's devices and transfers
 * lists are read directly to confirm what reached it.
 */
package site.zaltezo.receiver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import java.io.File
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.BaseCursor
import stubs.TransferService

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Offered as the release with versionCode 4 and its text "apk v4", which the download tests
     * read back.
     */
    private val apk = File.createTempFile("release", ".apk").apply { writeText("apk v4"); deleteOnExit() }
    private val service = TransferService(0, apk, 4, "1.2.0")
    private lateinit var app: MainActivity

    @Before fun start() {
        // FileProvider keeps its roots for the process; each test has new folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Set before launch, whose onCreate starts registration.
        System.setProperty("zaltezo.api", service.base)
        launch()
    }

    /**
     * JUnit makes a new instance, and with it a new server, for each test, so each one is stopped
     * here.
     */
    @After fun stop() = service.stop()

    private fun launch() {
        // setup runs create, start and resume; a non-empty code means registration has finished.
        app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until { text(R.id.code).isNotEmpty() }
    }

    private fun text(id: Int) = app.requireViewById<TextView>(id).text.toString()

    private fun rows(id: Int) = app.requireViewById<ViewGroup>(id).childCount

    private fun type(id: Int, value: String) = app.requireViewById<EditText>(id).setText(value)

    // Clicks a view, or the given button of the first row in a list.
    private fun press(id: Int, button: Int = -1) = app.requireViewById<View>(id)
        .let { if (button < 0) it else ((it as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(button) }.performClick()

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            // The message is the current status text, so a timeout shows whatever error work put
            // there.
            assertTrue(text(R.id.status), System.currentTimeMillis() < end)
            Thread.sleep(10)
            // Runs the runOnUiThread blocks posted by worker threads; the sleep before it gives
            // those threads time.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Picks a document and sends it to `code`.
    private fun send(name: String, bytes: ByteArray, code: String = text(R.id.code)) {
        val uri = Uri.parse("content://documents/1")
        shadowOf(app.contentResolver).registerInputStream(uri, bytes.inputStream())
        // The cursor answers every column with the given name, as the document's display name.
        shadowOf(app.contentResolver).setCursor(uri, object : BaseCursor() {
            override fun moveToFirst() = true
            override fun getString(column: Int) = name
            override fun close() {}
        })
        type(R.id.sendCode, code)
        press(R.id.pickSend)
        // Delivers the picker result that pickSend asked for, which runs onActivityResult with
        // request code PICK.
        shadowOf(app).receiveResult(shadowOf(app).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        until { text(R.id.sendStatus).run { startsWith("Sent ") || startsWith("No ") } }
    }

    private fun receiveFirst() {
        press(R.id.refresh)
        until { rows(R.id.incomingContainer) == 1 }
        press(R.id.incomingContainer, 1)
        // A checksum failure also ends the wait, for the mismatch test.
        until { text(R.id.status).run { startsWith("Received") || startsWith("Checksum") } }
    }

    @Test fun startRegistersShowsTheCodeAndKeepsIt() {
        val code = text(R.id.code)
        // The heartbeat from the first refresh marks the device online.
        until { service.devices.single().online }
        // A failed profile request leaves no empty code behind.
        app.getSharedPreferences("zaltezo", 0).edit().remove("numericId").commit()
        // Without the device the service answers 401, so the profile request fails and
        // ensureRegistered returns "".
        val device = service.devices.removeAt(0)
        assertEquals("", Net.ensureRegistered(app))
        // Restoring the device lets the relaunch show the first code, and the single device
        // confirms no second registration.
        service.devices += device
        launch()
        assertEquals(code, text(R.id.code))
        assertEquals(code, service.devices.single().code)
    }

    @Test fun aFileSentToThisCodeIsReceivedCheckedAndNoLongerIncoming() {
        // A non-ASCII name goes through the filename* part of Content-Disposition on download.
        send("naïve café.txt", "hello".toByteArray())
        receiveFirst()
        until { rows(R.id.incomingContainer) == 0 }
        assertEquals("Received naïve café.txt", text(R.id.status))
        assertEquals(1, rows(R.id.receivedContainer))
        assertTrue(service.transfers.single().received)
    }

    @Test fun aReceivedEntryOpensAndIsRemoved() {
        send("a.txt", byteArrayOf(1))
        receiveFirst()
        press(R.id.receivedContainer, 1)
        val view = shadowOf(app).nextStartedActivity
        assertEquals(Net.receivedList(app).getJSONObject(0).getString("uri"), view.dataString)
        assertEquals(Intent.ACTION_VIEW to Intent.FLAG_GRANT_READ_URI_PERMISSION, view.action to view.flags)
        press(R.id.receivedContainer, 2)
        assertEquals(0, rows(R.id.receivedContainer) + Net.receivedList(app).length())
    }

    @Test fun aChecksumMismatchLeavesNoFileAndNoEntry() {
        send("bad.apk", "good".toByteArray())
        // The service computed sha256 when the transfer was stored, so changing a byte afterwards
        // makes the download fail verification.
        service.transfers.single().bytes[0] = 'X'.code.toByte()
        receiveFirst()
        assertEquals("Checksum verification failed", text(R.id.status))
        assertEquals(0, Net.receivedList(app).length())
        assertEquals(0, app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.list()!!.size)
    }

    @Test fun aPickedFileIsSentToAKnownCodeOnly() {
        // Service codes have eight digits, so "1" matches no receiver.
        send("a.txt", byteArrayOf(1), "1")
        assertEquals("No receiver with code 1", text(R.id.sendStatus))
        type(R.id.sendCode, "")
        press(R.id.pickSend)
        assertEquals("Enter a code", text(R.id.sendStatus))
        assertNull(shadowOf(app).nextStartedActivityForResult)
        press(R.id.sendLink)
        assertEquals("Enter a code and a URL", text(R.id.sendStatus))
        assertEquals(0, service.transfers.size)
        send("photo.jpg", byteArrayOf(1, 2, 3))
        assertEquals("Sent to robolectric", text(R.id.sendStatus))
        assertArrayEquals(byteArrayOf(1, 2, 3), service.transfers.single().bytes)
    }

    @Test fun aSentLinkIsReceivedByFetchingItDirectly() {
        // Served by the service itself, so the receiver fetches the release file through the link.
        val url = "${service.base}/app/public/${apk.name}"
        type(R.id.sendCode, text(R.id.code))
        type(R.id.sendUrl, url)
        press(R.id.sendLink)
        until { text(R.id.sendStatus) == "Link sent" }
        receiveFirst()
        assertEquals(url, service.transfers.single().sourceUrl)
        assertEquals("apk v4", File(Net.receivedList(app).getJSONObject(0).getString("path")).readText())
    }

    @Test fun onlyANewerReleaseIsDownloadedAndHandedToTheInstaller() {
        service.versionCode = BuildConfig.VERSION_CODE
        press(R.id.checkUpdate)
        until { text(R.id.status) == "Up to date" }
        assertNull(shadowOf(app).nextStartedActivity)
        // The install path runs only if 4 exceeds BuildConfig.VERSION_CODE.
        service.versionCode = 4
        press(R.id.checkUpdate)
        until { text(R.id.status).startsWith("Installing") }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://site.zaltezo.receiver.fileprovider/downloads/${apk.name}", install.dataString)
        assertEquals("apk v4", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }
}
