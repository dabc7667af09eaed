/*
 * Gives every object a TAG equal to its runtime class's simple name.
 */
package com.zeus.gmc.sdk.mobileads.mintmediation.utils

val Any.TAG: String get() = javaClass.simpleName
