/*
 * Parse subclass registered as "Music". The constant repeats this class name for use in queries.
 */
package com.rallatix.datefordate.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Music")
public class Music extends ParseObject {
    public static final String MUSIC_CLASS_NAME = "Music";
}
