/*
 * Holds the string keys under which screens pass sorting, filter, search, date-range and cache
 * arguments to each other. Each value must stay unique, because two arguments sharing a key would
 * overwrite each other in the same container.
 */
package com.solroren.lm.wmsmobile.common

object Filter {
    // key for argument
    const val ARG_IS_SORTING = "arg_is_sorting"
    const val ARG_ORDER_VALUE = "arg_order_value"
    const val ARG_SORTING_STATUS = "arg_sorting_status"
    const val ARG_IS_FILTER = "arg_is_filter"
    const val ARG_RECEIPT = "arg_receipt"
    const val ARG_USERNAME = "arg_username"

    const val ARG_VERIFIED = "arg_verified"
    const val ARG_TYPE_IDS_EMP = "arg_type_ids_emp"
    const val ARG_TYPE_NAMES_EMP = "arg_type_names_emp"
    const val ARG_TYPE_CACHE_NAMES_EMP = "arg_type_cache_names_emp"
    const val ARG_TEXT_SEARCH_1 = "arg_text_search_1"

    const val ARG_SITE_IDS = "arg_site_ids"
    /**
     * The values are singular ("arg_site_name") although the names are plural, so readers and
     * writers must go through these constants rather than retyping the strings.
     */
    const val ARG_SITE_CACHE_NAMES = "arg_site_cache_name"
    const val ARG_SITE_NAMES = "arg_site_name"
    const val ARG_APPR_CACHE_IDS = "arg_appr_cache_ids"
    const val ARG_APPR_CACHE_NAMES = "arg_appr_cache_names"

    const val ARG_DATE_START = "arg_date_start"
    const val ARG_DATE_END = "arg_date_end"

    const val ARG_TYPE_IDS = "arg_type_ids"
    const val ARG_TYPE_CACHE_IDS = "arg_type_cache_ids"
    const val ARG_TYPE_NAMES = "arg_type_names"
    const val ARG_TYPE_CACHE_NAMES = "arg_type_cache_names"

    const val ARG_TYPE_IDS_MEM = "arg_type_ids_mem"
    const val ARG_TYPE_NAMES_MEM = "arg_type_names_mem"
    const val ARG_TYPE_CACHE_NAMES_MEM = "arg_type_cache_names_mem"

    const val ARG_TYPE_IDS_LEAVE = "arg_type_ids_leave"
    const val ARG_TYPE_NAMES_LEAVE = "arg_type_names_leave"
    const val ARG_TYPE_CACHE_NAMES_LEAVE = "arg_type_cache_names_leave"

    const val ARG_TEXT_SEARCH_2 = "arg_text_search_2"
    const val ARG_TEXT_SEARCH_3 = "arg_text_search_3"
    const val ARG_ROUTE = "arg_route"
    /**
     * These values drop the CACHE part of their names, so ARG_CACHE_PRIVACY is "arg_privacy".
     */
    const val ARG_CACHE_PRIVACY = "arg_privacy"
    const val ARG_CACHE_ATD_TYPE = "arg_atd_type"

}
