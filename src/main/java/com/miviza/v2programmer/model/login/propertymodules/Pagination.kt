/*
 * Gson model of the paging metadata that comes with module lists; every field defaults to null
 * when its key is absent.
 */
package com.miviza.v2programmer.model.login.propertymodules

import com.google.gson.annotations.SerializedName

/**
 * limit is typed Any?, so Gson's default handling turns a JSON number into a Double rather than an
 * Int.
 */
data class Pagination(

	@field:SerializedName("has_next_page")
	val hasNextPage: Boolean? = null,

	@field:SerializedName("has_prev_page")
	val hasPrevPage: Boolean? = null,

	@field:SerializedName("count")
	val count: Int? = null,

	@field:SerializedName("limit")
	val limit: Any? = null,

	@field:SerializedName("page_count")
	val pageCount: Int? = null,

	@field:SerializedName("current_page")
	val currentPage: Int? = null
)
