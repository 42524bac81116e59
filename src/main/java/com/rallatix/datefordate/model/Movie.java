/*
 * Parse subclass registered as "Movie". The constant repeats this class name for use in queries.
 */
package com.rallatix.datefordate.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Movie")
public class Movie extends ParseObject {
    public static final String MOVIE_CLASS_NAME = "Movie";
}
