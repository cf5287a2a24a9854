/*
 * Carries an item's id and title, with a mutable flag marking it selected.
 */
package com.solroren.lm.wmsmobile.data.model

data class HorizontalItem(
    var id: String,
    var title: String,
    var isSelected: Boolean
)
