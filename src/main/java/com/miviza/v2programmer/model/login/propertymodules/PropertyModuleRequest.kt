/*
 * Models a request body whose JSON keys Gson maps to snake_case names.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

/**
 * Every field is a nullable var that defaults to null, so it can be set after construction.
 */
data class PropertyModuleRequest(
        @SerializedName("public_key")
        var publicKey: String? = null,
        @SerializedName("is_common")
        var isCommon: Boolean? = null,
        @SerializedName("property_id")
        var propertyId: Int? = null,
        @SerializedName("room")
        var room: String? = null
)
