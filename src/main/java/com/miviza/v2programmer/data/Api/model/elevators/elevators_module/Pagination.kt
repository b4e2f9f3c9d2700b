/*
 * Describes paging state: count, current page and page count, next and previous page flags, and an
 * untyped limit.
 */
package com.miviza.v2programmer.data.Api.model.elevators.elevators_module

data class Pagination(
    val count: Int,
    val current_page: Int,
    val has_next_page: Boolean,
    val has_prev_page: Boolean,
    val limit: Any,
    val page_count: Int
)
