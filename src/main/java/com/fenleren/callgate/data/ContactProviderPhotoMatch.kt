/*
 * Lookup key and optional system photo URI from one phone lookup.
 */
package com.fenleren.callgate.data

internal data class ContactProviderPhotoMatch(
    val lookupKey: String,
    val systemPhotoUri: String?,
)
