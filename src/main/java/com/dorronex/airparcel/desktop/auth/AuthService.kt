package com.dorronex.airparcel.desktop.auth

import com.dorronex.airparcel.desktop.core.AppDirs
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermissions
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Coordinates Google OAuth and Firebase Auth for the desktop app.
 *
 * It holds the session in memory, refreshes both tokens transparently, and
 * persists the Google refresh token with the account's email and uid (chmod 600)
 * so the app can restore the session on launch with no user action.
 */
class AuthService {
    private val oauth = GoogleOAuth()
    private val firebase = FirebaseAuthClient()
    private val json = Json { ignoreUnknownKeys = true }
    private val storePath: Path = AppDirs.file("account.json")
    private val mutex = Mutex()

    private var googleTokens: GoogleTokens? = null
    private var session: FirebaseSession? = null

    /**
     * Signs in without opening a browser, using a stored refresh token. Returns
     * an [Account] on success or null if there is no stored session to revive
     * (or the stored token no longer refreshes, in which case the user must
     * sign in interactively).
     */
    suspend fun signInSilently(): Account? {
        // A missing or unreadable account file yields null here, before any network call is
        // attempted.
        val stored = load() ?: return null
        // Any failure in the refresh or the Firebase exchange is swallowed to null, so the caller
        // falls back to interactive sign-in.
        return runCatching {
            mutex.withLock {
                val tokens = oauth.refresh(stored.refreshToken)
                establishSession(tokens)
            }
        }.getOrNull()
    }

    /** Runs the interactive browser sign-in and returns the authenticated account. */
    suspend fun signInInteractive(): Account = mutex.withLock {
        val tokens = oauth.signInInteractive()
        establishSession(tokens)
    }

    fun signOut() {
        googleTokens = null
        session = null
        // A failed delete is ignored, so the in-memory state is cleared even if the file remains.
        runCatching { Files.deleteIfExists(storePath) }
    }

    /** Inspects the stored session without performing any network call. */
    internal fun peekStoredSession(): PeekedSession? {
        val stored = load() ?: return null
        return PeekedSession(uid = stored.uid, email = stored.email)
    }

    /** A fresh Google access token for Drive. */
    suspend fun driveAccessToken(): String = mutex.withLock {
        validGoogleTokens().accessToken
    }

    /** A fresh Firebase ID token. */
    suspend fun firebaseIdToken(): String = mutex.withLock {
        val current = session
        // An unexpired session is reused; otherwise a new one is obtained from the Google ID token
        // of a valid token set.
        if (current != null && !current.isExpired()) return@withLock current.idToken

        val tokens = validGoogleTokens()
        val renewed = firebase.signInWithGoogle(tokens.idToken)
        session = renewed
        renewed.idToken
    }

    private suspend fun validGoogleTokens(): GoogleTokens {
        val current = googleTokens
        if (current != null && !current.isExpired()) return current

        // Prefers the in-memory refresh token and falls back to the stored one, so a restarted app
        // can still refresh. With neither, this throws and callers see "Not signed in".
        val storedRefresh = current?.refreshToken ?: load()?.refreshToken
            ?: error("Not signed in")
        val refreshed = oauth.refresh(storedRefresh)
        googleTokens = refreshed
        return refreshed
    }

    private suspend fun establishSession(tokens: GoogleTokens): Account {
        googleTokens = tokens
        val firebaseSession = firebase.signInWithGoogle(tokens.idToken)
        session = firebaseSession

        // The email falls back to the stored one; the account is only persisted
        // when the response carries a refresh token, so an earlier one is kept.
        val email = firebaseSession.email ?: load()?.email
        tokens.refreshToken?.let { save(StoredAccount(it, email, firebaseSession.uid)) }
        return Account(uid = firebaseSession.uid, email = email)
    }

    /**
     * Read or parse errors count as "no stored account" rather than propagating.
     */
    private fun load(): StoredAccount? = runCatching {
        if (!Files.exists(storePath)) null
        else json.decodeFromString<StoredAccount>(Files.readString(storePath))
    }.getOrNull()

    private fun save(account: StoredAccount) {
        Files.writeString(storePath, json.encodeToString(account))
        // Permission setting fails on non-POSIX file systems; the file is still written, just
        // without the 600 restriction.
        runCatching {
            Files.setPosixFilePermissions(storePath, PosixFilePermissions.fromString("rw-------"))
        }
    }
}
