/*
 * Describes one menu entry whose submenu holds further MenuData entries, so a menu list can form a
 * tree of any depth.
 */
package com.solroren.lm.wmsmobile.data.model_response

import com.google.gson.annotations.SerializedName

/**
 * Every key is bound through SerializedName, so properties such as menuId still read keys such as
 * menu_id. Because path is typed Any, Gson fills it with whatever JSON shape arrives. Gson sets
 * fields by reflection, so a key missing from the JSON can leave a non-null property null.
 */
data class MenuData (
    @SerializedName("class"              ) val `class`            : String,
    @SerializedName("allow_module"       ) val allowModule       : Int,
    @SerializedName("icon"               ) val icon               : String,
    @SerializedName("mMenuLinkRedirect"  ) val mMenuLinkRedirect  : String,
    @SerializedName("mMenuSubmenuToggle" ) val mMenuSubmenuToggle : String,
    @SerializedName("menu_id"            ) val menuId             : String,
    @SerializedName("path"               ) val path               : Any,
    @SerializedName("routerLinkActive"   ) val routerLinkActive   : String,
    @SerializedName("submenu"            ) val submenu            : List<MenuData>,
    @SerializedName("title"              ) val title              : String,
    @SerializedName("id"                 ) val id                 : Int,
    @SerializedName("parent_id"          ) val parentId          : Int
)
