/*
 * Keeps square JPEG contact photos chosen by the user in a private files directory, each named by
 * a SHA-256 token of the contact lookup key. Normalized phone numbers are mapped to lookup keys in
 * shared preferences, so a photo can be found from an incoming number. Imports and removals run on
 * the IO dispatcher under one mutex, update an in-memory set of known tokens and the number
 * aliases, and then raise the revision flow so observers reload. Lookups check that token set
 * instead of the disk, and fall back to the system contact photo when no custom one exists.
 */
package com.fenleren.callgate.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Hashes the trimmed lookup key with SHA-256 and renders the 32 digest bytes as 64 lowercase hex
 * characters, giving a fixed-length file name that carries no raw key text. A key that is empty
 * after trimming returns null, which callers treat as a contact without a stable key.
 */
fun contactPhotoFileToken(lookupKey: String): String? {
    val normalized = lookupKey.trim().ifEmpty {
        return null
    }

    val digest = MessageDigest.getInstance("SHA-256")
        .digest(normalized.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xFF) }
}

class ContactPhotoStore(context: Context) {
    private val appContext = context.applicationContext
    private val photoDirectory = File(appContext.filesDir, PHOTO_DIRECTORY)
    private val preferences = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Guards token set changes and revision increments together; the increment is a
     * read-modify-write that would lose counts if two threads ran it at once.
     */
    private val updateLock = Any()
    /**
     * Serializes importPhoto and removePhoto so two mutations of the same photo file and its
     * aliases cannot interleave.
     */
    private val photoMutationMutex = Mutex()
    /**
     * Tokens of photo files known to exist. The set is filled from disk at construction and kept
     * in step with imports and removals, so reads need no file access.
     */
    private val availablePhotoTokens = ConcurrentHashMap.newKeySet<String>()
    private val mutableRevision = MutableStateFlow(0L)

    /**
     * Crește la fiecare schimbare a fotografiilor personalizate sau a alias-urilor
     * de număr asociate lor.
     */
    val revision: StateFlow<Long> = mutableRevision.asStateFlow()

    init {
        // Șterge fișierele temporare rămase de la importuri întrerupte și
        // înregistrează fotografiile `.jpg` deja salvate.
        photoDirectory.listFiles()
            ?.forEach { file ->
                if (file.name.endsWith(".tmp") &&
                    (file.name.startsWith("contact_source_") || file.name.startsWith("contact_photo_"))
                ) {
                    file.delete()
                } else if (file.isFile && file.extension.equals("jpg", ignoreCase = true)) {
                    availablePhotoTokens.add(file.nameWithoutExtension)
                }
            }
    }

    /**
     * Întoarce URI-ul `file://` al fotografiei personalizate doar dacă token-ul ei
     * este înregistrat; nu accesează sistemul de fișiere.
     */
    fun customPhotoUriForLookupKey(lookupKey: String): String? {
        val file = photoFile(lookupKey) ?: return null
        return if (file.nameWithoutExtension in availablePhotoTokens) Uri.fromFile(file).toString() else null
    }

    /**
     * Decodes and squares the source before creating the output temp file. It then writes the
     * JPEG, moves it over the destination, registers the token and indexes the contact's numbers;
     * the revision rises only after all of that succeeds. Any failure is returned as a failed
     * Result. The finally block frees the bitmap and deletes the temp file, which no longer exists
     * after a successful move.
     */
    suspend fun importPhoto(lookupKey: String, sourceUri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        photoMutationMutex.withLock {
            runCatching {
                val destination = photoFile(lookupKey)
                    ?: error("Contactul nu are o cheie stabilă.")
                if (!photoDirectory.exists() && !photoDirectory.mkdirs()) {
                    error("Directorul fotografiilor nu poate fi creat.")
                }

                val square = decodeSquarePhoto(sourceUri)
                val temporaryDestination = File.createTempFile(
                    "contact_photo_",
                    ".tmp",
                    photoDirectory,
                )

                try {
                    FileOutputStream(temporaryDestination).use { output ->
                        val encoded = square.compress(
                            Bitmap.CompressFormat.JPEG,
                            JPEG_QUALITY,
                            output,
                        )
                        if (!encoded) error("Fotografia nu poate fi salvată.")
                    }
                    // Fișierul temporar complet înlocuiește fotografia existentă;
                    // mutarea este atomică acolo unde sistemul de fișiere o permite.
                    moveReplacing(temporaryDestination, destination)
                    // Token-ul se înregistrează doar după mutare, iar revizia crește
                    // abia după indexarea alias-urilor.
                    registerPhotoToken(destination.nameWithoutExtension)
                    indexContactNumbers(lookupKey)
                } finally {
                    square.recycle()
                    temporaryDestination.delete()
                }

                bumpRevision()
            }
        }
    }

    /**
     * If an existing file cannot be deleted, the Result fails before the token or aliases are
     * touched. Otherwise the token and every alias pointing at this lookup key are removed. The
     * revision rises only if the file, the token or an alias actually changed, so a repeated
     * removal is silent.
     */
    suspend fun removePhoto(lookupKey: String): Result<Unit> = withContext(Dispatchers.IO) {
        photoMutationMutex.withLock {
            runCatching {
                val destination = photoFile(lookupKey)
                    ?: error("Contactul nu are o cheie stabilă.")
                var changed = false
                if (destination.exists()) {
                    if (destination.delete()) changed = true else error("Fotografia personalizată nu poate fi eliminată.")
                }
                // Token-ul se elimină chiar dacă fișierul lipsea deja.
                changed = unregisterPhotoToken(destination.nameWithoutExtension) || changed
                changed = removeNumberAliases(lookupKey) || changed
                if (changed) bumpRevision()
            }
        }
    }

    /**
     * Rezolvă URI-ul fotografiei pentru un număr: întâi fotografia personalizată,
     * apoi cea din agendă.
     */
    suspend fun photoUriForNumber(number: String): String? = withContext(Dispatchers.IO) {
        // A number that is blank after trimming returns null. If normalization returns null there
        // is no alias key, so the cache is neither read nor written.
        val exactNumber = number.trim().takeIf(String::isNotEmpty) ?: return@withContext null
        val normalized = PhoneNumberNormalizer.normalize(exactNumber)
        val aliasKey = normalized?.let(::numberAliasKey)
        val cachedLookupKey = aliasKey?.let { key -> preferences.getString(key, null) }
        val hasRuntimePermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasRuntimePermission) {
            // Fără permisiune se folosește doar alias-ul salvat.
            return@withContext cachedLookupKey?.let(::customPhotoUriForLookupKey)
        }

        // Queries the contacts provider with the trimmed number as typed; a null cursor and an
        // empty result both give a null match.
        val lookupMatch = runCatching {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(exactNumber),
            )
            appContext.contentResolver.query(
                uri,
                arrayOf(
                    ContactsContract.PhoneLookup.LOOKUP_KEY,
                    ContactsContract.PhoneLookup.PHOTO_URI,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                if (!cursor.moveToFirst()) null else {
                    ContactProviderPhotoMatch(
                        lookupKey = cursor.getString(
                            cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.LOOKUP_KEY),
                        ).orEmpty(),
                        systemPhotoUri = cursor.getString(
                            cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI),
                        )?.takeIf(String::isNotBlank),
                    )
                }
            }
        }.getOrElse {
            // Dacă interogarea eșuează, se folosește alias-ul salvat.
            return@withContext cachedLookupKey?.let(::customPhotoUriForLookupKey)
        }

        if (lookupMatch == null || lookupMatch.lookupKey.isBlank()) {
            // Contactul nu mai este găsit: alias-ul vechi se elimină.
            if (aliasKey != null) preferences.edit().remove(aliasKey).apply()
            return@withContext null
        }

        // Each successful lookup refreshes the alias, so later calls without the contacts
        // permission can still find the custom photo.
        if (aliasKey != null) {
            preferences.edit().putString(aliasKey, lookupMatch.lookupKey).apply()
        }

        // The custom photo wins; the system PHOTO_URI is used only when no custom token is
        // registered for the key.
        return@withContext customPhotoUriForLookupKey(lookupMatch.lookupKey)
            ?: lookupMatch.systemPhotoUri
    }

    /**
     * Decoding from a local file lets it be opened twice (bounds, then pixels) and read for EXIF.
     * Going past MAX_SOURCE_BYTES, a null stream or an empty copy throws. The temp file is deleted
     * in every case, and its contact_source_ prefix lets the init block remove leftovers after a
     * crash.
     */
    private fun decodeSquarePhoto(sourceUri: Uri): Bitmap {
        val sourceFile = File.createTempFile("contact_source_", ".tmp", photoDirectory)
        try {
            // Sursa se copiază mai întâi, cu limită de mărime, într-un fișier temporar
            // privat; decodarea citește apoi doar din acest fișier.
            appContext.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(sourceFile).use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                    var copiedBytes = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        copiedBytes += read
                        if (copiedBytes > MAX_SOURCE_BYTES) {
                            error("Fotografia selectată este prea mare.")
                        }
                        output.write(buffer, 0, read)
                    }
                }
            } ?: error("Fotografia selectată nu poate fi citită.")
            if (sourceFile.length() <= 0L) error("Fotografia selectată este goală.")
            return decodeSquarePhoto(sourceFile)
        } finally {
            sourceFile.delete()
        }
    }

    private fun decodeSquarePhoto(sourceFile: File): Bitmap {
        val exifOrientation = runCatching {
            ExifInterface(sourceFile.absolutePath).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )
        }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(sourceFile.absolutePath, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            error("Formatul fotografiei selectate nu este acceptat.")
        }

        // Doubles the sample size while the next halving still leaves the longest side at or above
        // MAX_PHOTO_EDGE. For a 4000 px side, 2000 gives 2, 1000 gives 4 and 500 stops, so the
        // decode is about 1000 px and is scaled down later.
        val largestDimension = max(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        while (largestDimension / (sampleSize * 2) >= MAX_PHOTO_EDGE) {
            sampleSize *= 2
        }
        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decoded = BitmapFactory.decodeFile(sourceFile.absolutePath, options)
            ?: error("Fotografia selectată nu poate fi decodată.")

        // applyExifOrientation returns the same instance for normal or unknown orientation, so
        // identity is compared to avoid recycling the bitmap still in use.
        val oriented = applyExifOrientation(decoded, exifOrientation)
        if (oriented !== decoded) decoded.recycle()

        val edge = minOf(oriented.width, oriented.height)
        if (edge <= 0) {
            oriented.recycle()
            error("Fotografia selectată este goală.")
        }
        // Center crop to the shorter side: a 1000 x 750 image keeps a 750 square starting at x =
        // 125, y = 0. Already square bitmaps are reused.
        val cropped = if (oriented.width == edge && oriented.height == edge) oriented else {
            Bitmap.createBitmap(
                oriented,
                (oriented.width - edge) / 2,
                (oriented.height - edge) / 2,
                edge,
                edge,
            ).also { oriented.recycle() }
        }

        // Only squares larger than MAX_PHOTO_EDGE are scaled, with filtering, to exactly 768 x
        // 768; smaller ones keep their size.
        if (cropped.width <= MAX_PHOTO_EDGE) return cropped
        val scaled = Bitmap.createScaledBitmap(cropped, MAX_PHOTO_EDGE, MAX_PHOTO_EDGE, true)
        cropped.recycle()
        return scaled
    }

    /**
     * Builds a matrix for each EXIF orientation code, combining a rotation with a horizontal
     * mirror for the flipped, transposed and transversed cases. Normal and unrecognized codes
     * return the input bitmap itself, so the caller must not recycle it twice.
     */
    private fun applyExifOrientation(bitmap: Bitmap, orientation: Int): Bitmap {
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                matrix.setRotate(180f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSPOSE -> {
                matrix.setRotate(90f)
                matrix.postScale(-1f, 1f)
            }
            ExifInterface.ORIENTATION_TRANSVERSE -> {
                matrix.setRotate(-90f)
                matrix.postScale(-1f, 1f)
            }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun photoFile(lookupKey: String): File? =
        contactPhotoFileToken(lookupKey)?.let { token -> File(photoDirectory, "$token.jpg") }

    /**
     * Maps each normalized number of the contact to its lookup key. Without the contacts
     * permission, or if the query fails or yields no usable number, nothing is written. A number
     * already aliased to another contact is overwritten, and aliases for numbers the contact no
     * longer has are left in place.
     */
    private fun indexContactNumbers(lookupKey: String) {
        val hasContactsPermission = ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasContactsPermission) return
        // The linked set drops numbers that normalize to the same string, keeping first-seen
        // order.
        val normalizedNumbers = linkedSetOf<String>()
        runCatching {
            appContext.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                "${ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY} = ?",
                arrayOf(lookupKey),
                null,
            )?.use { cursor ->
                val numberColumn = cursor.getColumnIndexOrThrow(
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                )
                while (cursor.moveToNext()) {
                    PhoneNumberNormalizer.normalize(cursor.getString(numberColumn))?.let {
                        normalizedNumbers.add(it)
                    }
                }
            }
        }
        if (normalizedNumbers.isEmpty()) return
        preferences.edit().apply {
            normalizedNumbers.forEach { normalized -> putString(numberAliasKey(normalized), lookupKey) }
        }.apply()
    }

    /**
     * Finds every alias key whose value equals this lookup key, removes them in one edit, and
     * reports whether any existed.
     */
    private fun removeNumberAliases(lookupKey: String): Boolean {
        val keys = preferences.all
            .filterValues { value -> value == lookupKey }
            .keys
            .filter { key -> key.startsWith(NUMBER_ALIAS_PREFIX) }
        if (keys.isEmpty()) return false
        preferences.edit().apply {
            keys.forEach(::remove)
        }.apply()
        return true
    }

    private fun numberAliasKey(normalizedNumber: String): String =
        NUMBER_ALIAS_PREFIX + normalizedNumber

    /**
     * Returns true only when the token was not already present; removePhoto uses the matching
     * result of unregisterPhotoToken to decide whether anything changed.
     */
    private fun registerPhotoToken(token: String): Boolean = synchronized(updateLock) {
        availablePhotoTokens.add(token)
    }

    private fun unregisterPhotoToken(token: String): Boolean = synchronized(updateLock) {
        availablePhotoTokens.remove(token)
    }

    private fun bumpRevision() {
        synchronized(updateLock) {
            mutableRevision.value += 1L
        }
    }

    /**
     * Tries an atomic replace first; if the file system refuses atomic moves, it falls back to a
     * plain replacing move, which is not atomic.
     */
    private fun moveReplacing(source: File, destination: File) {
        try {
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        const val PHOTO_DIRECTORY = "contact_photos"
        const val PREFERENCES_NAME = "callgate_contact_photos"
        const val NUMBER_ALIAS_PREFIX = "number:"
        /**
         * Longest allowed side, in pixels, of a stored square photo; also the sampling threshold
         * during decode.
         */
        const val MAX_PHOTO_EDGE = 768
        const val JPEG_QUALITY = 90
        // Mărimea maximă a fișierului sursă copiat înainte de decodare.
        const val MAX_SOURCE_BYTES = 32L * 1024L * 1024L
    }
}
