/*
 * Paging metadata, mapped from snake_case JSON keys to camelCase properties.
 */
package com.miviza.v2programmer.model.login.properties

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a missing key leaves null; limit is typed Any, so it accepts
 * whatever JSON type arrives.
 */
data class Pagination(

    @SerializedName("has_next_page")
    val hasNextPage: Boolean? = null,

    @SerializedName("has_prev_page")
    val hasPrevPage: Boolean? = null,

    @SerializedName("count")
    val count: Int? = null,

    @SerializedName("limit")
    val limit: Any? = null,

    @SerializedName("page_count")
    val pageCount: Int? = null,

    @SerializedName("current_page")
    val currentPage: Int? = null
)
