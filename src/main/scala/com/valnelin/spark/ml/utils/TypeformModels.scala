/*
 * Declares mutable training state (a Double and a String Stats plus negative samples), with a
 * generic variant that also fits a T from a DataFrame.
 */
package com.valnelin.spark.ml.utils

import com.valnelin.spark.model.utils.Stats
import org.apache.spark.sql.DataFrame

trait TypeformModels {}

trait TypeformModelsTraining {
  var statsTest: Stats[Double]
  var statsInfo: Stats[String]
  var negativeSamples: NegativeSamples
}

trait TypeformModelsTraining2[T] {
  var statsTest: Stats[Double]
  var statsInfo: Stats[String]
  var negativeSamples: NegativeSamples

  def fitTrainingModel(dataset: DataFrame): T
}
