/*
 * Marker annotation, retained at runtime so reflection can detect it.
 */
package com.draratro.mocopilibrary.annotation

@Retention(AnnotationRetention.RUNTIME)
annotation class MocopiLibraryAPI
