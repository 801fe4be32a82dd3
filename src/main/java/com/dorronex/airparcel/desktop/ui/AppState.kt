/*
 * Holds the desktop app's session and parcel operations and publishes them as a single UiState
 * flow plus a stream of short user messages. At construction a stored session and its cached list
 * are shown first, then silent sign-in either confirms the account or drops back to signed out. A
 * confirmed sign-in creates the Firestore and realtime clients, starts listening and refreshes the
 * Drive list. Uploads, downloads, deletes and text-parcel edits run as coroutines in one scope and
 * mark the busy flags in state while they run. Errors are turned into messages rather than thrown
 * to the UI.
 */
package com.dorronex.airparcel.desktop.ui

import com.dorronex.airparcel.desktop.auth.Account
import com.dorronex.airparcel.desktop.auth.AuthService
import com.dorronex.airparcel.desktop.core.DeviceId
import com.dorronex.airparcel.desktop.data.FirestoreRest
import com.dorronex.airparcel.desktop.data.ParcelListCache
import com.dorronex.airparcel.desktop.data.RtdbEvents
import com.dorronex.airparcel.desktop.drive.DriveClient
import com.dorronex.airparcel.desktop.drive.DriveFile
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.URI
import java.net.URLConnection
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the session lifecycle and parcel operations, exposing the UI state and
 * one-shot user messages.
 */
class AppState {

    /**
     * SupervisorJob keeps one failed operation from cancelling its sibling coroutines, and every
     * launch here runs on the Main dispatcher, so state updates come from that dispatcher.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val auth = AuthService()
    /**
     * The client gets a function rather than a token value, so auth is asked for the Drive token
     * only when the client invokes it.
     */
    internal val drive = DriveClient { auth.driveAccessToken() }
    /**
     * Null until onSignedIn and again after signOut, so event calls made through ?. are skipped
     * while signed out.
     */
    private var firestore: FirestoreRest? = null
    private var rtdb: RtdbEvents? = null
    private val deviceId = DeviceId.value
    private val parcelCache = ParcelListCache()

    // --------------------------- State -------------------------------

    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * Spare buffer lets the non-suspending tryEmit calls in copyToClipboard and cancelUpload
     * succeed while up to 8 messages wait for slow collectors; once it is full, tryEmit returns
     * false and that message is lost.
     */
    internal val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    private var uploadJob: Job? = null
    private var listenJob: Job? = null
    // Loads the full body of a remote text parcel outside [launchBusy], so no busy state is shown.
    private var textLoadJob: Job? = null
    // Tracks an upload in progress so it can be reaped if the user cancels mid-flight.
    @Volatile private var inFlightUploadKey: String? = null
    /**
     * Uid the list belongs to; loadCachedFiles and refreshFilesInternal compare against it so
     * results for a previous account are not written into state.
     */
    private var signedInUid: String? = null
    /**
     * Reset on sign-out so a later session does not start with a previous account's value.
     */
    internal var lastEventsVersion: String? = null

    // ----------------------------------------------------------------
    // Authentication
    // ----------------------------------------------------------------

    fun signIn() = launchBusy(L.busySigningIn) {
        // Runs inside launchBusy, so a failed or aborted interactive sign-in becomes an error
        // message and the account in state stays unchanged.
        val account = auth.signInInteractive()
        _state.update { it.copy(account = account) }
        onSignedIn(account)
    }

    /**
     * Replacing the whole UiState also clears files, any open text parcel, the delete confirmation
     * and busy flags in one step.
     */
    fun signOut() {
        auth.signOut()
        listenJob?.cancel()
        listenJob = null
        textLoadJob?.cancel()
        textLoadJob = null
        firestore = null
        rtdb = null
        lastEventsVersion = null
        signedInUid = null
        _state.value = UiState(account = null)
    }

    /** Shows the stored session and its cached parcel list at launch, before silent sign-in completes. */
    private fun restoreCachedSession() {
        val stored = auth.peekStoredSession() ?: return
        // A stored session without a uid can still be matched to a cache when only one account has
        // a cached list.
        val uid = stored.uid ?: parcelCache.soleCachedUid()
        if (uid != null) {
            signedInUid = uid
            _state.value = UiState(
                account = Account(uid, stored.email),
                files = parcelCache.loadSync(uid),
            )
        } else {
            // No uid could be found, so the account's email is shown but no cached files are
            // loaded.
            _state.value = UiState(account = Account(uid = "", email = stored.email))
        }
    }

    init {
        // Runs synchronously before silent sign-in starts, so the first state the UI collects
        // already has the cached list.
        restoreCachedSession()
        scope.launch {
            // Any sign-in failure becomes null here, so it is treated the same as having no
            // session.
            val account = runCatching { auth.signInSilently() }.getOrNull()
            if (account != null) {
                _state.update { it.copy(account = account) }
                onSignedIn(account)
            } else if (_state.value.account != null) {
                signedInUid = null
                _state.value = UiState(account = null) // silent sign-in failed: back to the signed-out state
            }
        }
    }

    private fun onSignedIn(account: Account) {
        signedInUid = account.uid
        firestore = FirestoreRest(account.uid, auth::firebaseIdToken)
        rtdb = RtdbEvents(account.uid, auth::firebaseIdToken)
        // Cancelled before the launch so an older listener does not keep running while the new
        // clients are set up.
        listenJob?.cancel()

        scope.launch {
            // Order matters: cached files appear first, the listener starts next, and only then is
            // the slower Drive listing fetched.
            loadCachedFiles(account.uid)
            startListening()
            try {
                refreshFilesInternal()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                emitError(t)
            }
        }
    }

    /**
     * Busy is set with a null message, so operations that check busyMessage (sends, opening a text
     * parcel) are not blocked during a refresh.
     */
    fun refreshFiles() = launchBusy(message = null) { refreshFilesInternal() }

    private suspend fun loadCachedFiles(uid: String) {
        val cached = parcelCache.load(uid)
        _state.update { current ->
            if (signedInUid != uid) current else current.copy(files = cached)
        }
    }

    internal suspend fun refreshFilesInternal() {
        val files = drive.listParcelFiles()
        val uid = signedInUid
        _state.update { current ->
            if (uid != null && current.account?.uid == uid || (current.account == null && uid != null)) {
                current.copy(files = files)
            } else {
                current
            }
        }
        if (uid != null) {
            // A failed cache write is ignored, since the list is already in state.
            runCatching { parcelCache.save(uid, files) }
        }
    }

    // ----------------------------------------------------------------
    // Text Parcels
    // ----------------------------------------------------------------

    fun startComposeText(initialText: String = "") {
        _state.update {
            it.copy(
                textParcel = TextParcelScreenState(
                    fileId = null,
                    text = initialText,
                    isEditing = true,
                    isLoading = false,
                ),
            )
        }
    }

    fun closeTextParcel() {
        textLoadJob?.cancel()
        textLoadJob = null
        _state.update { it.copy(textParcel = null) }
    }

    fun beginEditText() {
        // A parcel still loading its full body cannot enter edit mode, so partial text is never
        // edited and saved back.
        _state.update { s ->
            val current = s.textParcel ?: return@update s
            if (current.isLoading) s else s.copy(textParcel = current.copy(isEditing = true))
        }
    }

    fun cancelEditText() {
        _state.update { s ->
            val current = s.textParcel ?: return@update s
            when {
                // A new, unsaved text has no view mode to return to, so cancelling closes it.
                current.fileId == null -> s.copy(textParcel = null)
                else -> s.copy(textParcel = current.copy(isEditing = false))
            }
        }
    }

    fun openTextParcel(file: DriveFile) {
        // Ignored while a named busy operation runs; a list refresh (null message) does not block
        // it.
        if (_state.value.busyMessage != null) return
        val fileId = file.id
        val cachedBody = file.description?.takeIf { it.isNotBlank() }
        // The stored description is the body cut to TEXT_DESCRIPTION_LIMIT characters, so only a
        // strictly shorter one is known to be complete; one of exactly the limit length may be
        // truncated and forces a download.
        val fullFromDescription = cachedBody != null && cachedBody.length < TEXT_DESCRIPTION_LIMIT
        // Cancels a body download from a previously opened parcel before this one replaces the
        // screen.
        textLoadJob?.cancel()
        _state.update {
            it.copy(
                textParcel = TextParcelScreenState(
                    fileId = fileId,
                    text = cachedBody ?: file.textPreview,
                    isEditing = false,
                    isLoading = !fullFromDescription,
                ),
            )
        }
        if (fullFromDescription) {
            textLoadJob = null
            return
        }
        textLoadJob = scope.launch {
            try {
                val fullText = drive.downloadText(fileId)
                _state.update { s ->
                    val current = s.textParcel ?: return@update s
                    // The user may have opened another parcel or closed this one while
                    // downloading; the result is then dropped.
                    if (current.fileId != fileId) return@update s
                    s.copy(textParcel = current.copy(text = fullText, isLoading = false))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                _state.update { s ->
                    val current = s.textParcel ?: return@update s
                    if (current.fileId != fileId) return@update s
                    // On failure the partial text stays shown but loading ends, so the parcel can
                    // still be viewed.
                    s.copy(textParcel = current.copy(isLoading = false))
                }
                emitError(t)
            } finally {
                textLoadJob = null
            }
        }
    }

    fun sendText(text: String) {
        // Trailing whitespace is removed before both the blank check and the upload, so " \n"
        // sends nothing.
        val body = text.trimEnd()
        if (body.isBlank()) return
        // An open saved parcel means this call updates that file; otherwise a new one is created.
        val editedFileId = _state.value.textParcel?.fileId
        val bytes = body.toByteArray(Charsets.UTF_8)
        // Rejected while another busy operation is running. Busy is set before the launch, so a
        // second call that comes before the coroutine runs is rejected too.
        if (_state.value.busyMessage != null) return
        _state.update {
            it.copy(
                busyMessage = if (editedFileId == null) L.busySending else L.busyUpdating,
                busy = true,
                busyCancellable = editedFileId == null,
            )
        }
        uploadJob = scope.launch {
            try {
                val result = if (editedFileId == null) {
                    val uploadKey = UUID.randomUUID().toString()
                    // Set before uploading so cancelUpload can find the file even if the upload
                    // returns nothing.
                    inFlightUploadKey = uploadKey
                    drive.uploadFile(
                        fileName = textParcelFileName(body),
                        mimeType = "text/plain",
                        uploadedByDeviceId = deviceId,
                        uploadKey = uploadKey,
                        contentLength = bytes.size.toLong(),
                        source = { bytes.inputStream() },
                        extraProperties = mapOf("kind" to "text"),
                        description = body.take(TEXT_DESCRIPTION_LIMIT),
                    )
                } else {
                    drive.updateFile(
                        fileId = editedFileId,
                        fileName = textParcelFileName(body),
                        mimeType = "text/plain",
                        contentLength = bytes.size.toLong(),
                        source = { bytes.inputStream() },
                        description = body.take(TEXT_DESCRIPTION_LIMIT),
                    )
                }
                firestore?.postDeliveryEvent(
                    fileId = result.id,
                    uploadedByDeviceId = deviceId,
                    updated = editedFileId != null,
                    kind = "text",
                )
                // Cleared once the delivery event is posted; cancelling after this point leaves
                // the sent file in place.
                inFlightUploadKey = null
                refreshFilesInternal()
                _state.update { it.copy(textParcel = null) }
                _messages.emit(if (editedFileId == null) L.msgSentSingle else L.msgUpdated)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                emitError(t)
            } finally {
                // A cancelled upload that ends after a newer send has started leaves that send's
                // job and busy state alone.
                if (uploadJob === coroutineContext[Job]) {
                    uploadJob = null
                    _state.update { it.copy(busyMessage = null, busy = false, busyCancellable = false) }
                }
            }
        }
    }

    fun copyTextParcel(file: DriveFile) {
        val preview = file.description
        // Under the limit the description is the full body, so no download is needed.
        if (!preview.isNullOrEmpty() && preview.length < TEXT_DESCRIPTION_LIMIT) {
            copyToClipboard(preview)
            return
        }
        launchBusy(null) {
            // A failed download falls back to the description, which may be truncated; nothing is
            // copied if both are empty.
            val fullText = runCatching { drive.downloadText(file.id) }.getOrNull() ?: preview
            if (!fullText.isNullOrEmpty()) copyToClipboard(fullText)
        }
    }

    fun copyCurrentTextParcel() {
        val bodyText = _state.value.textParcel?.text
        if (!bodyText.isNullOrEmpty()) copyToClipboard(bodyText)
    }

    fun shareText(text: String) {
        if (text.isEmpty()) return
        try {
            // The body is capped at 8000 characters before encoding, and URLEncoder writes spaces
            // as "+", which mail clients would show literally, so they become %20.
            val body = URLEncoder.encode(text.take(8000), Charsets.UTF_8)
                .replace("+", "%20")
            val uri = URI("mailto:?body=$body")
            // getDesktop throws where desktop integration is unavailable; the catch below turns
            // that into a clipboard copy.
            val desktop = Desktop.getDesktop()
            if (Desktop.isDesktopSupported() && desktop.isSupported(Desktop.Action.MAIL)) {
                desktop.mail(uri)
            } else {
                copyToClipboard(text)
            }
        } catch (_: Throwable) {
            copyToClipboard(text)
        }
    }

    /** Places [text] on the system clipboard. Emits a toast on success; callers gate on non-empty. */
    private fun copyToClipboard(text: String) {
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        clipboard.setContents(StringSelection(text), null)
        _messages.tryEmit(L.msgCopied)
    }

    // ----------------------------------------------------------------
    // Real-time listener
    // ----------------------------------------------------------------

    private fun startListening() {
        listenJob?.cancel()
        listenJob = null
        // Without a realtime client (signed out) no listener is started and listenJob stays null.
        val rtdbEvents = rtdb ?: return
        listenJob = startListening(rtdbEvents)
    }

    /**
     * Emit toasts for Drive files that are new and were not uploaded by this device, and for
     * text parcels whose displayed time changed.
     */
    internal suspend fun notifyListChanges(timesBefore: Map<String, String?>) {
        val files = _state.value.files
        // timesBefore maps file ids to their displayed time before the change. A file absent from
        // it and not tagged with this device's id counts as new; files with no app properties
        // count too.
        val newOtherFiles = files.filter { file ->
            file.id !in timesBefore && file.appProperties?.get("uploadedByDeviceId") != deviceId
        }
        // Example: before {a:"1", b:"2"}, after a text parcel a at "3", b at "2" and new file c
        // from another device: one text-updated message, then one new-file message naming c.
        val updatedTextParcels = files.filter { file ->
            file.isTextParcel && file.id in timesBefore && file.displayedTime != timesBefore[file.id]
        }
        when {
            updatedTextParcels.size == 1 -> _messages.emit(L.msgTextUpdated)
            updatedTextParcels.size > 1 -> _messages.emit(L.msgTextsUpdated(updatedTextParcels.size))
        }
        when {
            newOtherFiles.size == 1 ->
                _messages.emit(L.msgNewFileSingle(newOtherFiles.first().name))
            newOtherFiles.size > 1 ->
                _messages.emit(L.msgNewFilesMultiple(newOtherFiles.size))
        }
    }

    // ----------------------------------------------------------------
    // Sending  –  upload to Drive → write delivery event
    // ----------------------------------------------------------------

    fun sendFiles(files: List<File>) {
        if (files.isEmpty()) return
        // Busy is set before the launch, so a second call arriving before the coroutine runs is
        // rejected.
        if (_state.value.busyMessage != null) return
        _state.update { it.copy(busyMessage = L.busySending, busy = true, busyCancellable = true) }
        uploadJob = scope.launch {
            try {
                // Files are sent one after another; if one fails, earlier files stay sent, the
                // error is shown and the list is not refreshed.
                for (file in files) {
                    // Each file gets its own key, so cancelling removes only the file currently in
                    // flight.
                    val uploadKey = UUID.randomUUID().toString()
                    inFlightUploadKey = uploadKey
                    val mime = guessMimeType(file)
                    val result = drive.uploadFile(
                        fileName = file.name,
                        mimeType = mime,
                        uploadedByDeviceId = deviceId,
                        uploadKey = uploadKey,
                        contentLength = file.length(),
                        source = { file.inputStream() },
                    )
                    // Notify receivers.
                    firestore?.postDeliveryEvent(result.id, deviceId)
                    // Past this point the file is complete and announced, so a cancel no longer
                    // deletes it.
                    inFlightUploadKey = null
                }
                refreshFilesInternal()
                _messages.emit(
                    if (files.size == 1) L.msgSentSingle
                    else L.msgSentMultiple(files.size),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                emitError(t)
            } finally {
                // A cancelled upload that ends after a newer send has started leaves that send's
                // job and busy state alone.
                if (uploadJob === coroutineContext[Job]) {
                    uploadJob = null
                    _state.update { it.copy(busyMessage = null, busy = false, busyCancellable = false) }
                }
            }
        }
    }

    /**
     * The key is captured and cleared before cleanup, and cleanup runs in its own coroutine
     * because uploadJob has just been cancelled. The busy state is cleared here, as the cancelled
     * job is no longer uploadJob and its finally leaves that state alone.
     */
    fun cancelUpload() {
        uploadJob?.cancel()
        uploadJob = null
        _state.update { it.copy(busyMessage = null, busy = false, busyCancellable = false) }
        _messages.tryEmit(L.msgSendCancelled)
        // Null when no file is between getting its key and having its delivery event posted.
        val orphanKey = inFlightUploadKey
        inFlightUploadKey = null
        scope.launch { cancelUploadOrphans(orphanKey) }
    }

    /** Deletes a partial/complete file that was uploaded for a cancelled [uploadKey], if any. */
    private suspend fun cleanUpOrphanUpload(uploadKey: String?) {
        // Nothing was in flight at cancel time, so there is nothing to look up.
        if (uploadKey == null) return
        // Every failure in the cleanup is swallowed, since the user already saw the cancel
        // message.
        runCatching {
            // Only the first match for the key is deleted.
            val orphan = drive.findByUploadKey(uploadKey).firstOrNull()
            if (orphan != null) {
                drive.delete(orphan.id)
                // Event cleanup has its own guard so a failure there still leads to the list
                // refresh.
                runCatching { firestore?.deleteEventsForFile(orphan.id) }
                refreshFilesInternal()
            }
        }
    }

    // ----------------------------------------------------------------
    // Receiving
    // ----------------------------------------------------------------

    /** Downloads [file] from Drive to [destination]. */
    fun receiveTo(file: DriveFile, destination: File) = launchBusy(L.busyReceiving) {
        // Wrapped in launchBusy, so a failed download becomes an error message and busy is cleared
        // afterwards.
        receiveFile(destination, file)
    }

    // ----------------------------------------------------------------
    // Delete  –  remove from Drive (+ clean up events)
    // ----------------------------------------------------------------

    fun confirmDeleteSavedParcel() {
        val parcel = _state.value.deleteConfirmation ?: return
        // The confirmation is cleared before the delete starts, so the prompt closes even if the
        // delete fails.
        _state.update { it.copy(deleteConfirmation = null) }
        launchBusy(L.busyDeleting) {
            // A failed Drive delete stops here and skips the refresh; failures removing events
            // only are ignored on the next line.
            drive.delete(parcel.fileId)
            runCatching { firestore?.deleteEventsForFile(parcel.fileId) }
            refreshFilesInternal()
        }
    }

    fun keepSavedParcel() {
        _state.update { it.copy(deleteConfirmation = null) }
    }

    fun deleteFile(file: DriveFile) = launchBusy(L.busyDeleting) {
        drive.delete(file.id)
        runCatching { firestore?.deleteEventsForFile(file.id) }
        refreshFilesInternal()
    }

    fun deleteCurrentTextParcel() {
        val fileId = _state.value.textParcel?.fileId ?: return
        // Closing first also cancels any body download still running for this parcel.
        closeTextParcel()
        launchBusy(L.busyDeleting) {
            drive.delete(fileId)
            runCatching { firestore?.deleteEventsForFile(fileId) }
            refreshFilesInternal()
        }
    }

    // ----------------------------------------------------------------
    // Delete all files
    // ----------------------------------------------------------------

    fun deleteAllFiles() = launchBusy(L.busyDeletingAll) {
        drive.deleteAll()
        runCatching { firestore?.deleteAllEvents() }
        refreshFilesInternal()
        // Shown only after the Drive delete and the refresh both succeed.
        _messages.emit(L.msgAllDeleted)
    }

    // ----------------------------------------------------------------
    // Private helpers
    // ----------------------------------------------------------------

    private fun launchBusy(message: String?, block: suspend () -> Unit) {
        scope.launch {
            try {
                // Busy is set inside the coroutine, so callers that check busyMessage first may
                // still start work before it is visible.
                _state.update { it.copy(busyMessage = message, busy = true) }
                block()
            } catch (t: Throwable) {
                emitError(t)
            } finally {
                // Also clears busyCancellable, which launchBusy never sets itself.
                _state.update { it.copy(busyMessage = null, busy = false, busyCancellable = false) }
            }
        }
    }

    internal suspend fun emitError(t: Throwable) {
        t.printStackTrace()
        // An exception without a message is reported by its class name, e.g. an
        // IllegalStateException with no text shows as "IllegalStateException".
        _messages.emit(L.msgError(t.message ?: t::class.java.simpleName))
    }

    /**
     * The type is guessed from the file name only, e.g. "photo.png" gives "image/png"; an unknown
     * extension falls back to application/octet-stream.
     */
    private fun guessMimeType(file: File): String =
        URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"

}
