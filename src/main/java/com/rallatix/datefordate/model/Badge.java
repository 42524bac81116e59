/*
 * Parse object subclass registered under the class name "Badge", with a plain Java title field.
 */
package com.rallatix.datefordate.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Badge")
public class Badge extends ParseObject {
    public String title;
}
