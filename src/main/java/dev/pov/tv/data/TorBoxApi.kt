/*
 * Wraps the TorBox HTTP API to link an account, list cloud libraries, resolve stream links, check
 * and add cached torrents, and prepare a cached source for playback. Every request goes through
 * the injected transport or multipart function, and unwrap turns the response envelope into its
 * data or an ApiException. Linking, disconnecting and key entry share authStateLock and
 * credentialGeneration in the companion, so they are shared across all instances; the per-instance
 * authGeneration and devices map sit beside them. Each step that waits on the network records the
 * counters first and checks them again afterwards, so a cancel, disconnect or key change in
 * between makes the stale result fail instead of storing a token. prepareCached runs under a
 * second shared lock and deletes any library entry it adds.
 */
package dev.pov.tv.data

import android.os.SystemClock
import java.net.URI
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Defaults send requests through Net and read SystemClock.elapsedRealtime; any replacement
 * transport or multipart must return the envelope that unwrap reads, with a success flag plus data
 * or error.
 */
class TorBoxApi(
  private val store: TorBoxCredentials,
  private val transport: (
    String, String, Map<String, String>, JSONObject?,
  ) -> JSONObject = Net::json,
  private val elapsedRealtime: () -> Long = SystemClock::elapsedRealtime,
  private val multipart: (String, Map<String, String>, Map<String, String>) -> JSONObject =
    Net::multipart,
) {
  /**
   * Adapts a SecureStore to TorBoxCredentials by forwarding get, put and remove unchanged.
   */
  constructor(secureStore: SecureStore) : this(
    object : TorBoxCredentials {
      override fun get(key: String) = secureStore.get(key)
      override fun put(key: String, value: String) = secureStore.put(key, value)
      override fun remove(key: String) = secureStore.remove(key)
    },
  )

  companion object {
    // Paths are appended directly to this base, so each one passed to call or scoped starts with a
    // slash.
    private const val BASE = "https://api.torbox.app/v1/api"
    private val authStateLock = Any()
    // Incremented on every change to the stored token: disconnect, setApiKey and a successful
    // poll.
    private var credentialGeneration = 0L
    private val cachedLock = Any()
    // Lowercase hex SHA-256 of the token, 64 characters, which identifies the account in a
    // PreparedSource without carrying the token itself.
    private fun tag(value: String) = MessageDigest.getInstance("SHA-256")
      .digest(value.toByteArray())
      .joinToString("") { "%02x".format(it) }
  }

  /**
   * Bumped when linking restarts, is cancelled wholesale, or credentials change; startDeviceAuth
   * compares it after its request to see whether it was overtaken.
   */
  private var authGeneration = 0L
  /**
   * Maps a device code to its Pending state and is changed only while holding authStateLock.
   */
  private val devices = linkedMapOf<String, Pending>()

  @Synchronized
  fun startDeviceAuth(): DeviceAuth {
    val expectedGeneration: Long
    val expectedCredentialGeneration: Long
    synchronized(authStateLock) {
      devices.clear()
      authGeneration += 1L
      expectedGeneration = authGeneration
      expectedCredentialGeneration = credentialGeneration
    }
    // Captured before the request, so the expiry window also counts network latency and ends no
    // later than the server's.
    val started = elapsedRealtime()
    val data = objectData(
      call("/user/auth/device/start?app=" + Net.encode("POV Lumen"), authenticated = false),
    )
    val auth = DeviceAuth(
      deviceCode = data.required("device_code"),
      userCode = data.optString("code", data.optString("user_code")),
      verificationUrl = data.optString(
        "verification_url",
        data.optString("friendly_verification_url"),
      ),
      intervalSeconds = data.optInt("interval", 5).coerceAtLeast(1),
      expiresSeconds = data.optInt("expires_in", 600).coerceAtLeast(1),
    )
    // A blank code or a verification URL that is not https is treated as an unreadable response.
    if (auth.userCode.isBlank() || !auth.verificationUrl.startsWith("https://")) malformed()
    // If a cancel, another start, a disconnect or a key change happened during the request, the
    // new code is dropped via endedSession instead of being registered.
    synchronized(authStateLock) {
      if (expectedGeneration != authGeneration ||
        expectedCredentialGeneration != credentialGeneration
      ) endedSession()
      devices[auth.deviceCode] = Pending(
        started,
        auth.expiresSeconds,
        auth.intervalSeconds,
        expectedCredentialGeneration,
      )
    }
    return auth
  }

  /**
   * With null, every session is dropped and authGeneration moves on so an in-flight start also
   * fails; with an auth, only that entry goes, and a later poll for it ends with endedSession.
   */
  fun cancelDeviceAuth(auth: DeviceAuth? = null) {
    synchronized(authStateLock) {
      if (auth == null) {
        devices.clear()
        authGeneration += 1L
      } else devices.remove(auth.deviceCode)
    }
  }

  /**
   * Bumping both counters makes in-flight starts, polls and setApiKey calls fail their rechecks
   * before the token is removed.
   */
  fun disconnect() = synchronized(authStateLock) {
    devices.clear()
    authGeneration += 1L
    credentialGeneration += 1L
    store.remove("torbox.token")
  }

  /**
   * Returns false while the user has not approved or when called sooner than the interval allows,
   * and true once the token is verified and stored; throws 410 for an expired or ended session and
   * 409 for a used code.
   */
  @Synchronized
  fun pollDeviceAuth(auth: DeviceAuth): Boolean {
    val now = elapsedRealtime()
    val pending = synchronized(authStateLock) {
      devices[auth.deviceCode]?.takeIf {
        it.credentialGeneration == credentialGeneration
      } ?: endedSession()
    }
    // Example: expiresSeconds 600 and started at 1,000 ms; a poll at 601,000 ms gives 600,000 >=
    // 600,000, so the entry is removed and 410 is thrown.
    if (now - pending.started >= pending.expiresSeconds.toLong() * 1_000L) {
      synchronized(authStateLock) { devices.remove(auth.deviceCode) }
      throw ApiException(
        410,
        "The TorBox linking code has expired. Start linking again.",
      )
    }
    // With interval 5, a call 3,000 ms after the last real poll returns false without a request;
    // the first call goes through because lastPoll starts at 0.
    if (pending.lastPoll != 0L &&
      now - pending.lastPoll < pending.intervalSeconds.toLong() * 1_000L
    ) return false
    // Set before the request, so a failed request still counts toward the interval.
    pending.lastPoll = now
    val data = try {
      call(
        "/user/auth/device/token",
        "POST",
        JSONObject().put("device_code", auth.deviceCode),
        authenticated = false,
      )
    } catch (error: ApiException) {
      // Maps error keys kept by unwrap to outcomes; any other key propagates unchanged.
      when (error.errorKey) {
        "authorization_pending", "DEVICE_CODE_NOT_USED" -> return false
        "DEVICE_CODE_USED" -> throw ApiException(
          409,
          "This TorBox linking code has already been used. Start linking again.",
        )
        "expired_token", "ITEM_NOT_FOUND" -> throw ApiException(
          410,
          "The TorBox linking code has expired. Start linking again.",
        )
        else -> throw error
      }
    }
    val token = objectData(data).required("access_token")
    // The identity check fails if the entry was removed or replaced by a new Pending while the
    // request ran.
    synchronized(authStateLock) {
      if (devices[auth.deviceCode] !== pending ||
        pending.credentialGeneration != credentialGeneration
      ) endedSession()
    }
    // The token is checked against the account endpoint before storing; if this throws, nothing is
    // stored and the entry stays pending.
    verifyAccount(token)
    // Checked again because verifyAccount is another network call; storing and bumping the counter
    // under one hold makes every other pending code's generation stale.
    synchronized(authStateLock) {
      if (devices[auth.deviceCode] !== pending ||
        pending.credentialGeneration != credentialGeneration
      ) endedSession()
      store.put("torbox.token", token)
      credentialGeneration += 1L
      devices.remove(auth.deviceCode)
    }
    return true
  }

  /**
   * Rejects a key that is blank after trimming, longer than 4096 characters, or contains
   * whitespace or control characters; the old token stays stored until verification succeeds.
   */
  fun setApiKey(key: String) {
    val token = key.trim()
    if (token.isBlank() || token.length > 4096 ||
      token.any { it.isWhitespace() || it.code < 32 }
    ) {
      throw ApiException(0, "Enter a valid TorBox API key.")
    }
    // Bumping first ends any linking in progress and gives this call a generation that any later
    // credential change will outdate.
    val generation = synchronized(authStateLock) {
      devices.clear()
      authGeneration += 1L
      credentialGeneration += 1L
      credentialGeneration
    }
    verifyAccount(token)
    synchronized(authStateLock) {
      // A disconnect or another key set while verifyAccount ran changes credentialGeneration, and
      // this key is then discarded with 401.
      if (generation != credentialGeneration) throw ApiException(
        401,
        "The TorBox connection changed while this request was running. " +
          "Try again with the current account.",
      )
      store.put("torbox.token", token)
    }
  }

  /**
   * Reads /user/me with the stored token; throws 401 when none is stored.
   */
  fun account(): JSONObject = verifyAccount(token())

  /**
   * False when no token is stored, since null never equals a string.
   */
  fun ownsTag(value: String) =
    store.get("torbox.token")?.takeIf(String::isNotBlank)?.let(::tag) == value

  /**
   * Checks the hash is still cached, pages through the library, reuses a matching entry or creates
   * one, reads its files, resolves links for the chosen files, and deletes the entry in finally
   * only if this call created it; cachedLock serializes every call in the process.
   */
  fun prepareCached(
    source: SourceItem,
    identity: PlaybackIdentity,
    selectedFile: CloudFile? = null,
    progress: (String) -> Unit = {},
  ): PreparedSource.Files = synchronized(cachedLock) {
    val token = token()
    // The 20-second deadline is measured from here; current() checks both it and that the stored
    // token is still the captured one before each network step.
    val deadline = elapsedRealtime() + 20_000
    // Exceptions from the progress callback are swallowed so reporting cannot abort preparation.
    fun trace(step: String) = runCatching { progress(step) }.let { Unit }
    fun current() {
      if (store.get("torbox.token") != token) throw IllegalStateException(
        "The TorBox account changed. Select the source again.",
      )
      if (elapsedRealtime() >= deadline) throw IllegalStateException(
        "TorBox source preparation took too long. Refresh sources and try again.",
      )
    }
    // Uses the captured token rather than reading the store again, so every request targets one
    // account and current() detects a switch.
    fun scoped(path: String, method: String = "GET", body: JSONObject? = null): Any? =
      unwrap(transport("$BASE$path", method, mapOf("Authorization" to "Bearer $token"), body))
    // Tries the delete twice; if both fail it throws, and when thrown from finally this replaces
    // any exception from the try block.
    fun removeTemporary(id: Long) {
      trace("remove_temporary_entry")
      val body = JSONObject().put("torrent_id", id).put("operation", "delete")
      try {
        scoped("/torrents/controltorrent", "POST", body)
      } catch (_: Exception) {
        try {
          scoped("/torrents/controltorrent", "POST", body)
        } catch (_: Exception) {
          throw IllegalStateException(
            "TorBox could not remove the temporary cached entry. " +
              "Check your dashboard before retrying.",
          )
        }
      }
    }

    val hash = source.infoHash.lowercase()
    // Only 40-character hex is accepted here, although cached also accepts 64-character hashes.
    require(hash.matches(Regex("[a-f0-9]{40}"))) { "Invalid TorBox source identifier." }
    trace("cache_recheck")
    if (hash !in cached(listOf(hash))) {
      throw IllegalStateException("This source is no longer cached. Refresh sources.")
    }

    // An entry that is already in the library is reused and never removed.
    val libraryEntries = mutableListOf<JSONObject>()
    val libraryIds = mutableSetOf<Long>()
    var offset = 0
    // Pages hold up to 1000 entries. Example: 2,500 entries are read at offsets 0, 1000 and 2000,
    // and the 500-entry page ends the loop; a full page with no new IDs or an offset reaching
    // 100,000 throws instead.
    while (true) {
      current()
      trace("library_snapshot")
      val raw = scoped(
        "/torrents/mylist?limit=1000&offset=$offset&bypass_cache=true",
      )
      val entries = when (raw) {
        is JSONArray -> raw
        null, JSONObject.NULL -> JSONArray()
        else -> malformed()
      }
      var newEntries = 0
      for (entryIndex in 0 until entries.length()) {
        val entry = entries.getJSONObject(entryIndex)
        val entryId = entry.getLong("id")
        if (entryId < 0) throw IllegalStateException(
          "TorBox returned an invalid library identifier.",
        )
        if (libraryIds.add(entryId)) {
          libraryEntries += entry
          newEntries += 1
        }
      }
      if (entries.length() < 1000) break
      if (newEntries <= 0) throw IllegalStateException(
        "Could not verify the complete TorBox library. No cached transfer was created.",
      )
      offset += entries.length()
      if (offset >= 100_000) throw IllegalStateException(
        "The TorBox library is too large to verify safely.",
      )
    }
    // Matches the hash case-insensitively; the first matching entry is reused.
    val existingId = libraryEntries.firstOrNull {
      it.optString("hash").equals(hash, ignoreCase = true)
    }?.getLong("id")
    current()
    trace("cached_entry")
    // Creation sends add_only_if_cached set to true, and a missing or negative torrent_id throws.
    val id = existingId ?: objectData(
      unwrap(
        multipart(
          "$BASE/torrents/createtorrent",
          mapOf(
            "magnet" to "magnet:?xt=urn:btih:$hash",
            "seed" to "3",
            "allow_zip" to "false",
            "add_only_if_cached" to "true",
          ),
          mapOf("Authorization" to "Bearer $token"),
        ),
      ),
    ).optLong("torrent_id", -1).takeIf { it >= 0 } ?: throw IllegalStateException(
      "TorBox did not return a torrent identifier.",
    )
    // Example: snapshot IDs {7, 9} and a returned ID of 9 means the entry already existed, so it
    // is not deleted.
    val createdTemporaryEntry = id !in libraryIds && existingId == null
    try {
      trace("cached_files")
      val raw = scoped("/torrents/mylist?id=$id&bypass_cache=true")
      // The response may be the object itself or an array, which is searched by ID.
      val item = when (raw) {
        is JSONObject -> raw
        is JSONArray -> (0 until raw.length())
          .mapNotNull(raw::optJSONObject)
          .firstOrNull { it.optLong("id", -1L) == id }
        else -> null
      } ?: throw IllegalStateException(
        "TorBox did not return the cached entry. Check your dashboard before retrying.",
      )
      val folder = parseFolder(item, "torrents")
      if (folder.id != id) throw IllegalStateException("TorBox returned a different transfer.")
      if (!folder.ready) {
        throw IllegalStateException(
          "The cached source is not ready. Refresh sources and try again.",
        )
      }

      current()
      val choices = EpisodeFilename.choices(
        folder.files.map { VideoCandidate(it.id, it.name, it.size) },
        source.title,
        identity,
      )
      // An explicit selection must match exactly one choice by name and size; otherwise a link is
      // resolved only when there is a single choice, and with several choices none are resolved
      // but all are listed.
      val selected = when {
        selectedFile != null -> listOf(
          choices.singleOrNull {
            it.name == selectedFile.name && it.size == selectedFile.size
          } ?: throw IllegalStateException(
            "The selected cached file changed or is ambiguous. Refresh sources.",
          ),
        )
        choices.size == 1 -> choices
        else -> emptyList()
      }
      val links = selected.associate { candidate ->
        current()
        trace("cached_link")
        // redirect=false makes the response data the link string itself; the token also travels in
        // the query.
        val path = "/torrents/requestdl?token=${Net.encode(token)}&" +
          "torrent_id=$id&file_id=${candidate.id}&redirect=false"
        val link = scoped(path).let { it as? String ?: malformed() }
        val parsed = runCatching { URI(link) }.getOrNull()
        // The link must parse as a URI with the https scheme, a host, and no user info.
        if (parsed == null || parsed.scheme != "https" || parsed.host.isNullOrBlank() ||
          parsed.userInfo != null
        ) {
          throw IllegalStateException("TorBox did not return a secure playback link.")
        }
        candidate.id to link
      }
      current()
      val listed = if (selectedFile != null) selected else choices
      PreparedSource.Files(
        folder = folder,
        files = listed.map { CloudFile(it.id, it.name, it.size) },
        identity = identity,
        preferredFileId = EpisodeFilename.preferredId(
          listed,
          source.title,
        ),
        resolvedUrls = links,
        accountTag = tag(token),
        sourceInfoHash = hash,
      )
    } finally {
      // Runs after success and failure alike, so a created entry never outlives the call unless
      // both delete attempts fail.
      if (createdTemporaryEntry) removeTemporary(id)
    }
  }

  /**
   * Pages like prepareCached but returns what it has on a short page or a page with no new IDs,
   * and throws only past 100,000 entries.
   */
  fun cloud(kind: String): List<CloudFolder> {
    checkKind(kind)
    val out = mutableListOf<CloudFolder>()
    val seen = mutableSetOf<Long>()
    var offset = 0
    do {
      val data = call("/$kind/mylist?limit=1000&offset=$offset&bypass_cache=true")
      val items = when (data) {
        is JSONArray -> data
        null, JSONObject.NULL -> JSONArray()
        else -> malformed()
      }
      var newEntries = 0
      repeat(items.length()) { index ->
        val folder = parseFolder(items.getJSONObject(index), kind)
        if (seen.add(folder.id)) {
          out += folder
          newEntries += 1
        }
      }
      if (items.length() < 1000 || newEntries == 0) return out
      offset += items.length()
    } while (offset < 100_000)
    throw ApiException(0, "This cloud library is too large to load at once.")
  }

  fun folder(kind: String, id: Long): CloudFolder {
    checkKind(kind)
    require(id >= 0) { "Invalid TorBox folder." }
    val data = call("/$kind/mylist?id=$id&bypass_cache=true")
    val item = when (data) {
      is JSONObject -> data
      is JSONArray -> (0 until data.length())
        .mapNotNull(data::optJSONObject)
        .firstOrNull { it.optLong("id", -1) == id }
      else -> null
    } ?: throw ApiException(404, "This TorBox folder is unavailable.")
    return parseFolder(item, kind)
  }

  fun streamUrl(kind: String, folderId: Long, fileId: Long): String {
    checkKind(kind)
    require(folderId >= 0 && fileId >= 0) { "Invalid TorBox file." }
    // The ID parameter name depends on the library kind.
    val idKey = when (kind) {
      "usenet" -> "usenet_id"
      "webdl" -> "web_id"
      else -> "torrent_id"
    }
    val path = "/$kind/requestdl?token=${Net.encode(token())}" +
      "&$idKey=$folderId&file_id=$fileId&redirect=false"
    // Non-string data becomes empty and fails the https check below.
    val link = call(path) as? String ?: ""
    if (!link.startsWith("https://")) {
      throw ApiException(0, "TorBox did not return a secure playback link.")
    }
    return link
  }

  @Throws(ApiException::class, JSONException::class)
  fun cached(hashes: List<String>): Set<String> {
    val clean = hashes.map(String::lowercase).distinct()
    if (!clean.all { it.matches(Regex("[a-f0-9]{40}|[a-f0-9]{64}")) }) {
      throw ApiException(0, "A source contains an invalid torrent identifier.")
    }
    val cached = mutableSetOf<String>()
    clean.chunked(100).forEach { batch ->
      val body = JSONObject().put("hashes", JSONArray(batch))
      when (val data = call(
        "/torrents/checkcached?format=list&list_files=false",
        "POST",
        body,
      )) {
        is JSONArray -> repeat(data.length()) { index ->
          val hash = data.optJSONObject(index)?.optString("hash")?.lowercase()
            ?: data.optString(index).lowercase()
          if (hash in batch) cached += hash
        }
        is JSONObject -> data.keys().forEach {
          if (it.lowercase() in batch) cached += it.lowercase()
        }
        null, JSONObject.NULL -> Unit
        else -> malformed()
      }
    }
    return cached
  }

  @Throws(ApiException::class)
  fun addMagnet(hash: String): Long {
    // Accepts 40 hex or 32 base32 characters; unlike prepareCached it sends no add_only_if_cached
    // field and never removes the entry.
    if (!hash.trim().matches(Regex("[A-Fa-f0-9]{40}|[A-Za-z2-7]{32}"))) {
      throw ApiException(0, "A source contains an invalid torrent identifier.")
    }
    return objectData(
      unwrap(
        multipart(
          "$BASE/torrents/createtorrent",
          mapOf(
            "magnet" to "magnet:?xt=urn:btih:${hash.trim()}",
            "seed" to "3",
            "allow_zip" to "false",
          ),
          authorization(),
        ),
      ),
    ).optLong("torrent_id", -1).takeIf { it >= 0 }
      ?: throw ApiException(0, "TorBox did not return a torrent identifier.")
  }

  /**
   * Uses the given token rather than the stored one, so a candidate token can be checked before it
   * is stored.
   */
  private fun verifyAccount(token: String): JSONObject = objectData(
    unwrap(
      transport(
        "$BASE/user/me",
        "GET",
        mapOf("Authorization" to "Bearer $token"),
        null,
      ),
    ),
  )

  /**
   * A missing or blank stored token throws 401.
   */
  private fun token() = store.get("torbox.token")?.takeIf(String::isNotBlank)
    ?: throw ApiException(401, "Connect your TorBox account first.")

  private fun authorization() = mapOf("Authorization" to "Bearer ${token()}")

  /**
   * Unauthenticated calls send no headers.
   */
  private fun call(
    path: String,
    method: String = "GET",
    body: JSONObject? = null,
    authenticated: Boolean = true,
  ): Any? = unwrap(
    transport("$BASE$path", method, if (authenticated) authorization() else emptyMap(), body),
  )

  /**
   * A missing success flag counts as failure. The error key is kept only if it is 1 to 80 letters,
   * digits or underscores, and the message comes from a fixed table. Example:
   * {"success":false,"error":"BAD_TOKEN"} throws "Connect your TorBox account again." with key
   * BAD_TOKEN, which pollDeviceAuth then matches.
   */
  private fun unwrap(json: JSONObject): Any? {
    if (!json.optBoolean("success", false)) {
      val key = json.optString("error").takeIf { it.matches(Regex("[A-Za-z0-9_]{1,80}")) }.orEmpty()
      val message = when (key) {
        "MONTHLY_LIMIT", "ACTIVE_LIMIT", "DOWNLOAD_TOO_LARGE" ->
          "Your TorBox account limit prevents this request."
        "BAD_TOKEN", "AUTH_ERROR", "UNAUTHORIZED" -> "Connect your TorBox account again."
        "DEVICE_CODE_NOT_USED" -> "Waiting for TorBox authorization."
        "ITEM_NOT_FOUND" -> "The requested TorBox item is unavailable."
        else -> "TorBox could not complete this request."
      }
      throw ApiException(0, message, key)
    }
    return json.opt("data")
  }

  private fun objectData(value: Any?) = value as? JSONObject ?: malformed()

  /**
   * A missing or blank value is treated as an unreadable response.
   */
  private fun JSONObject.required(key: String) =
    optString(key).ifBlank { malformed() }

  private fun checkKind(kind: String) {
    require(kind == "torrents" || kind == "usenet" || kind == "webdl") {
      "Invalid TorBox library type."
    }
  }

  private fun malformed(): Nothing =
    throw ApiException(0, "TorBox returned an unreadable response.")

  private fun endedSession(): Nothing =
    throw ApiException(
      410,
      "This TorBox linking session has ended. Choose Connect TorBox to get a new code.",
    )

  /**
   * A folder without a non-negative ID is malformed, while files lacking an object or a
   * non-negative ID are dropped. A file's name prefers short_name. Ready requires
   * download_finished true and download_present not false, so a missing download_present counts as
   * present.
   */
  internal fun parseFolder(value: JSONObject, kind: String): CloudFolder {
    val folderId = value.optLong("id", -1L).takeIf { it >= 0 } ?: malformed()
    val files = value.optJSONArray("files") ?: JSONArray()
    val folderFiles = (0 until files.length()).mapNotNull { index ->
      val file = files.optJSONObject(index) ?: return@mapNotNull null
      val fileId = file.optLong("id", -1).takeIf { it >= 0 } ?: return@mapNotNull null
      CloudFile(
        fileId,
        file.optString("short_name", file.optString("name", "File $fileId")),
        file.optLong("size"),
      )
    }
    return CloudFolder(
      folderId,
      kind,
      value.optString("name", "Download $folderId"),
      value.optBoolean("download_finished", false) && value.optBoolean("download_present", true),
      folderFiles,
    )
  }

  /**
   * Times are elapsedRealtime milliseconds; lastPoll 0 means no request has been sent yet, and
   * credentialGeneration is the counter value when the code was issued.
   */
  private data class Pending(
    val started: Long,
    val expiresSeconds: Int,
    val intervalSeconds: Int,
    val credentialGeneration: Long,
    var lastPoll: Long = 0,
  )
}
