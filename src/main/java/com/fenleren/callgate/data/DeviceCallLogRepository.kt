/*
 * Reads the device call log into `DeviceCallLogEntry` rows and deletes rows by id, running each
 * provider call on `Dispatchers.IO`. Each public method checks its runtime permission first and
 * returns an empty list, `false` or 0 when it is missing. `providerCall` wraps resolver access so
 * a `SecurityException` or other `RuntimeException` yields that same fallback, while cancellation
 * still propagates. `load` maps raw cursor values through `callType` and `displayName`, and hides
 * numbers whose presentation is not allowed.
 */
package com.fenleren.callgate.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CallLog
import androidx.core.content.ContextCompat
import com.fenleren.callgate.domain.PhoneNumberNormalizer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DeviceCallLogRepository(private val context: Context) {
    private companion object {
        /**
         * Bounds the `?` placeholders per delete statement; 1000 distinct ids run as batches of
         * 400, 400 and 200.
         */
        const val MAX_DELETE_BATCH_SIZE = 400
    }

    /**
     * Returns rows newest first by `DATE`, at most `limit` of them; a negative limit acts as 0,
     * and a null cursor gives an empty list.
     */
    suspend fun load(limit: Int = 100): List<DeviceCallLogEntry> = withContext(Dispatchers.IO) {
        providerCall(emptyList()) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                // Without `READ_CALL_LOG` the provider is not queried at all.
                return@providerCall emptyList()
            }

            val projection = arrayOf(
                CallLog.Calls._ID,
                CallLog.Calls.NUMBER,
                CallLog.Calls.NUMBER_PRESENTATION,
                CallLog.Calls.CACHED_NAME,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
            )
            val entries = mutableListOf<DeviceCallLogEntry>()
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                projection,
                null,
                null,
                "${CallLog.Calls.DATE} DESC",
            )?.use { cursor ->
                val idIndex = cursor.getColumnIndexOrThrow(CallLog.Calls._ID)
                val numberIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)
                val presentationIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER_PRESENTATION)
                val nameIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.CACHED_NAME)
                val typeIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)
                val dateIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)
                val durationIndex = cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)

                // The size check stops the loop once `limit` entries exist; with limit 2, reading
                // ends after the second entry is added.
                while (cursor.moveToNext() && entries.size < limit.coerceAtLeast(0)) {
                    val presentation = cursor.getInt(presentationIndex)
                    // Restricted, payphone or unavailable calls get an empty `rawNumber`, so no
                    // number leaks and `displayName` shows a label instead.
                    val rawNumber =
                        if (presentation == CallLog.Calls.PRESENTATION_ALLOWED) {
                            cursor.getString(numberIndex).orEmpty().trim()
                        } else {
                            ""
                        }
                    val normalizedNumber = PhoneNumberNormalizer.normalize(rawNumber)
                    entries += DeviceCallLogEntry(
                        id = cursor.getLong(idIndex),
                        displayName = displayName(
                            presentation = presentation,
                            rawName = cursor.getString(nameIndex)?.trim().orEmpty(),
                            rawNumber = rawNumber,
                            normalizedNumber = normalizedNumber,
                        ),
                        rawNumber = rawNumber,
                        normalizedNumber = normalizedNumber,
                        type = callType(cursor.getInt(typeIndex)),
                        occurredAt = cursor.getLong(dateIndex),
                        durationSeconds = cursor.getLong(durationIndex),
                    )
                }
            }
            entries
        }
    }

    /**
     * True only when `WRITE_CALL_LOG` is granted and at least one row with that id was removed; a
     * missing row or provider failure gives `false`.
     */
    suspend fun deleteCall(id: Long): Boolean = withContext(Dispatchers.IO) {
        providerCall(false) {
            canWriteCallLog() &&
                context.contentResolver.delete(
                    CallLog.Calls.CONTENT_URI,
                    "${CallLog.Calls._ID}=?",
                    arrayOf(id.toString()),
                ) > 0
        }
    }

    suspend fun deleteCalls(ids: Collection<Long>): Int = withContext(Dispatchers.IO) {
        // An empty collection returns 0 before any permission check or resolver access.
        if (ids.isEmpty()) return@withContext 0
        providerCall(0) {
            if (!canWriteCallLog()) return@providerCall 0
            // Duplicates are dropped so each id is bound once; the result sums the rows deleted
            // per batch, so it can be below the id count when rows are already gone.
            ids.distinct().chunked(MAX_DELETE_BATCH_SIZE).sumOf { batch ->
                val placeholders = batch.joinToString(",") { "?" }
                context.contentResolver.delete(
                    CallLog.Calls.CONTENT_URI,
                    "${CallLog.Calls._ID} IN ($placeholders)",
                    batch.map { it.toString() }.toTypedArray(),
                )
            }
        }
    }

    /**
     * Any other `RuntimeException` becomes `fallback`, but `CancellationException` is itself a
     * `RuntimeException` and is rethrown so coroutine cancellation is not swallowed.
     */
    private inline fun <T> providerCall(fallback: T, block: () -> T): T = try {
        block()
    } catch (_: SecurityException) {
        fallback
    } catch (error: RuntimeException) {
        if (error is CancellationException) throw error
        fallback
    }

    /**
     * Any type constant not listed here maps to `UNKNOWN`.
     */
    private fun callType(type: Int): DeviceCallType =
        when (type) {
            CallLog.Calls.INCOMING_TYPE -> DeviceCallType.INCOMING
            CallLog.Calls.OUTGOING_TYPE -> DeviceCallType.OUTGOING
            CallLog.Calls.MISSED_TYPE -> DeviceCallType.MISSED
            CallLog.Calls.REJECTED_TYPE -> DeviceCallType.REJECTED
            CallLog.Calls.BLOCKED_TYPE -> DeviceCallType.BLOCKED
            CallLog.Calls.VOICEMAIL_TYPE -> DeviceCallType.VOICEMAIL
            else -> DeviceCallType.UNKNOWN
        }

    /**
     * Order is presentation label, then cached name, then normalized number, then raw number; a
     * blank name with a blank number ends as "Unknown number".
     */
    private fun displayName(
        presentation: Int,
        rawName: String,
        rawNumber: String,
        normalizedNumber: String?,
    ): String =
        if (presentation != CallLog.Calls.PRESENTATION_ALLOWED) {
            presentationLabel(presentation)
        } else if (rawName.isNotBlank()) {
            rawName
        } else {
            normalizedNumber ?: rawNumber.ifBlank { "Unknown number" }
        }

    /**
     * Only the three listed presentations get specific labels; any other value reads "Unknown
     * number".
     */
    private fun presentationLabel(presentation: Int): String =
        when (presentation) {
            CallLog.Calls.PRESENTATION_RESTRICTED -> "Private number"
            CallLog.Calls.PRESENTATION_PAYPHONE -> "Payphone"
            CallLog.Calls.PRESENTATION_UNAVAILABLE -> "Unavailable number"
            else -> "Unknown number"
        }

    /**
     * Checked on each delete call, so a permission revoked between calls is noticed.
     */
    private fun canWriteCallLog(): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALL_LOG) ==
            PackageManager.PERMISSION_GRANTED
}
