/*
 * Named item with a numeric id, mapped from the JSON name and id keys.
 */
package com.miviza.v2programmer.model.login.properties

import com.google.gson.annotations.SerializedName

data class DataItem(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("id")
    val id: Int? = null
)
