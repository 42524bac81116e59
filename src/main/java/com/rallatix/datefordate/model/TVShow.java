/*
 * Parse subclass registered as "TVShow". TVShowsFragment queries by this constant.
 */
package com.rallatix.datefordate.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("TVShow")
public class TVShow extends ParseObject {
    public static final String TV_SHOW_CLASS_NAME = "TVShow";
}
