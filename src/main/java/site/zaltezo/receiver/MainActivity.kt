/*
 * Drives a one-screen client for a transfer service reached through Net. It registers the device
 * and shows its code, lists incoming transfers and downloads them, and keeps a local list of
 * received files that can be opened or removed. It also sends a picked document or a link to
 * another code, and hands newer app releases to the installer. Register, heartbeat, list,
 * download, upload and release-check calls go through work, which runs the job on a new thread and
 * then posts either the result to a callback or the error text to a given TextView on the main
 * thread. Registration in onCreate must succeed before the first refresh.
 */
package site.zaltezo.receiver

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

class MainActivity : Activity() {
    private val status get() = view<TextView>(R.id.status)
    private val sendStatus get() = view<TextView>(R.id.sendStatus)

    /**
     * The lookup runs again on every use, and the !! throws if the id is not in the current
     * layout, so these helpers work only after setContentView.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        view<Button>(R.id.refresh).setOnClickListener { refresh() }
        view<Button>(R.id.pickSend).setOnClickListener { pickSend() }
        view<Button>(R.id.sendLink).setOnClickListener { sendLink() }
        view<Button>(R.id.checkUpdate).setOnClickListener { checkUpdate() }
        // Reads only the locally kept list, on the main thread, so received files show even while
        // registration is pending or has failed.
        showReceived()
        // Only a successful registration shows the code and starts the first refresh; on failure
        // the status shows the error and the incoming list stays empty.
        work(status, { Net.ensureRegistered(this) }) {
            view<TextView>(R.id.code).text = it
            status.text = "Online"
            refresh()
        }
    }

    // Network work runs off the main thread; its result or error shows on it.
    private fun <T> work(out: TextView, job: () -> T, done: (T) -> Unit) {
        Thread {
            try {
                // Only Exception is caught, and only from the job; an exception thrown inside done
                // runs on the main thread, outside this try.
                val r = job()
                runOnUiThread { done(r) }
            } catch (e: Exception) {
                runOnUiThread { out.text = e.message ?: e.toString() }
            }
        }.start()
    }

    private fun progress(out: TextView, done: Long, total: Long) =
        runOnUiThread { out.text = if (total > 0) "${done * 100 / total}%" else "$done bytes" }

    private fun row(label: String, vararg actions: Pair<String, () -> Unit>) = LinearLayout(this).apply {
        // Width 0, WRAP_CONTENT height and weight 1 let the label take the space the buttons
        // leave; children are label first, then buttons in argument order.
        addView(TextView(context).apply { text = label }, LinearLayout.LayoutParams(0, -2, 1f))
        for ((word, action) in actions) addView(Button(context).apply { text = word; setOnClickListener { action() } })
    }

    private fun refresh() {
        // If the heartbeat throws, the list is not fetched; on success the whole list is rebuilt.
        work(status, { Net.heartbeat(this); Net.incoming(this) }) { arr ->
            val box = view<LinearLayout>(R.id.incomingContainer)
            box.removeAllViews()
            for (i in 0 until arr.length()) {
                val t = arr.getJSONObject(i)
                // optString gives "" for missing keys, and trim drops the newline left by an empty
                // message.
                val label = "${t.optString("fileName")} from ${t.optString("senderName")}\n${t.optString("message")}"
                box.addView(row(label.trim(), "Receive" to { receive(t) }))
            }
        }
    }

    private fun receive(t: JSONObject) {
        val id = t.getInt("id")
        work(status, {
            val r = Net.download(this, id, t.optString("fileName"), t.optString("mimeType"), t.optString("sha256"),
                t.optString("sourceUrl")) { done, total -> progress(status, done, total) }
            // Records the file before acknowledging it; a failed download (e.g. a checksum
            // mismatch) skips both, so the transfer stays incoming.
            Net.addReceived(this, r.fileName, r.uri, r.path)
            Net.ack(this, id)
            r
        }) {
            status.text = "Received ${it.fileName}"
            showReceived()
            refresh()
        }
    }

    private fun showReceived() {
        val box = view<LinearLayout>(R.id.receivedContainer)
        box.removeAllViews()
        val arr = Net.receivedList(this)
        for (i in 0 until arr.length()) {
            val (name, uri) = arr.getJSONObject(i).run { optString("name") to optString("uri") }
            box.addView(row(name,
                "Open" to { open(Uri.parse(uri), name.lowercase().endsWith(".apk")) },
                "Remove" to { Net.removeReceived(this, uri); showReceived() }))
        }
    }

    // An .apk opens in the installer.
    private fun open(uri: Uri, apk: Boolean) {
        val view = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // setDataAndType keeps the same URI and adds the package type; other files carry no type.
        if (apk) view.setDataAndType(uri, APK)
        try {
            startActivity(view)
        } catch (e: Exception) {
            // Covers the case where no app handles the intent.
            status.text = e.message
        }
    }

    private fun field(id: Int) = view<EditText>(id).text.toString().trim()

    private fun pickSend() {
        if (field(R.id.sendCode).isEmpty()) {
            sendStatus.text = "Enter a code"
            return
        }
        // The chosen document returns in onActivityResult under request code PICK.
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // Ignores other requests, a cancelled picker and a result without a URI.
        if (requestCode != PICK || resultCode != RESULT_OK || uri == null) return
        // The code is read again here, so an edit made while the picker was open is the one used.
        val target = field(R.id.sendCode)
        work(sendStatus, {
            val receiver = Net.lookupReceiver(this, target)
            // A lookup answer without numericId is treated as an unknown code.
            if (!receiver.has("numericId")) throw RuntimeException("No receiver with code $target")
            val name = receiver.optString("deviceName")
            // A total of 0 makes progress show bytes sent, never a percent.
            Net.uploadFile(this, target, uri, null) { sent -> progress(sendStatus, sent, 0) }
            name
        }) { sendStatus.text = "Sent to $it" }
    }

    private fun sendLink() {
        val target = field(R.id.sendCode)
        val url = field(R.id.sendUrl)
        if (target.isEmpty() || url.isEmpty()) {
            sendStatus.text = "Enter a code and a URL"
            return
        }
        work(sendStatus, { Net.sendLink(this, target, url, null) }) { sendStatus.text = "Link sent" }
    }

    private fun checkUpdate() {
        work(status, {
            val latest = Net.androidLatest(this)
            // Only a strictly greater versionCode downloads (e.g. 4 over 3); a missing one reads
            // as 0.
            if (latest.optInt("versionCode") <= BuildConfig.VERSION_CODE) null
            else Net.download(this, 0, latest.optString("fileName"), APK, latest.optString("sha256"),
                latest.optString("url")) { done, total -> progress(status, done, total) }
        }) {
            status.text = if (it == null) "Up to date" else "Installing ${it.fileName}"
            if (it != null) open(Uri.parse(it.uri), true)
        }
    }

    companion object {
        private const val PICK = 1
        private const val APK = "application/vnd.android.package-archive"
    }
}
