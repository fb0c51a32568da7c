/*
 * Declares a trait with no members, so mixing it in adds nothing and requires nothing.
 */
package com.valnelin.spark.model

trait rollBackConfig{

}
