/*
 * Reports the current page, page count, and whether neighbouring pages exist.
 */
package com.miviza.v2programmer.data.Api.model.elevators

data class Pagination(
    val count: Int,
    val current_page: Int,
    val has_next_page: Boolean,
    val has_prev_page: Boolean,
    val limit: Any,
    val page_count: Int
)
