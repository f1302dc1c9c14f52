/*
 * Groups four boolean check results so they travel together as one value.
 */
package com.welraria.ocr.demo.utils

data class ValidationData(
    val niuValid: Boolean,
    val dateFormatValid: Boolean,
    val expiryNotPassed: Boolean,
    val checksumValid: Boolean
)
