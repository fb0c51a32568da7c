/*
 * Declares an empty singleton object in the model package, holding no fields or methods.
 */
package com.valnelin.spark.model

object RollBack {
}
