/*
 * Null, or any type not starting with "image/", is not an image.
 */
package com.vallelix.module.data.other

fun isImageMimeType(mimeType: String?): Boolean = mimeType?.startsWith("image/") == true
