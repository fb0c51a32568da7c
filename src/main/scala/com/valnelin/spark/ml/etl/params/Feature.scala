/*
 * Trait pairing an optional input DataFrame with an optional output DataFrame.
 */
package com.valnelin.spark.ml.etl.params

import org.apache.spark.sql.DataFrame

trait Feature {
  val in: Option[DataFrame]
  val out: Option[DataFrame]
}
