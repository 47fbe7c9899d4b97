// Stand-in for the phone's own content providers, which Robolectric (the host here) lacks: the call
// log (CallLog.Calls) and the contacts' phone rows (ContactsContract.CommonDataKinds.Phone, PhoneLookup),
// as CallGate's repositories query them. Rows live in an in-memory SQLite database and every query,
// insert and delete runs with the projection, selection and order it is given.
package com.fenleren.callgate.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CallLog
import android.provider.ContactsContract
import android.telephony.PhoneNumberUtils
import org.robolectric.shadows.ShadowContentResolver

class DeviceProviders : ContentProvider() {
    private val db: SQLiteDatabase = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, presentation INTEGER DEFAULT 1, name TEXT, type INTEGER, date INTEGER, duration INTEGER DEFAULT 0)")
        execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, lookup TEXT, display_name TEXT, data1 TEXT, starred INTEGER DEFAULT 0, photo_uri TEXT)")
    }

    override fun onCreate() = true

    private fun table(uri: Uri) = when {
        uri.authority == CallLog.AUTHORITY -> "calls"
        uri.pathSegments.take(2) == listOf("data", "phones") -> "phones"
        else -> throw IllegalArgumentException("Not served by the stand-in: $uri")
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        if (uri.pathSegments.firstOrNull() == "phone_lookup") return lookup(uri.lastPathSegment.orEmpty(), projection)
        return db.query(table(uri), projection, selection, args, null, null, sortOrder)
    }

    /** PhoneLookup: the phone rows whose number is the same phone number as the one looked up. */
    private fun lookup(number: String, projection: Array<String>?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.DISPLAY_NAME)
        val result = MatrixCursor(columns)
        db.rawQuery("SELECT contact_id AS _id, lookup, display_name, data1 AS number, photo_uri, starred FROM phones", null).use { rows ->
            while (rows.moveToNext()) {
                if (!PhoneNumberUtils.compare(rows.getString(3), number)) continue
                result.addRow(columns.map { rows.getString(rows.getColumnIndexOrThrow(it)) })
            }
        }
        return result
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, db.insertOrThrow(table(uri), null, values).toString())

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete(table(uri), selection, args)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update(table(uri), values, selection, args)

    override fun getType(uri: Uri): String? = null

    companion object {
        /** Registers one stand-in for both authorities, as the phone would serve them. */
        fun register(context: Context): DeviceProviders = DeviceProviders().also { provider ->
            provider.attachInfo(context, null)
            ShadowContentResolver.registerProviderInternal(CallLog.AUTHORITY, provider)
            ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, provider)
        }
    }
}
