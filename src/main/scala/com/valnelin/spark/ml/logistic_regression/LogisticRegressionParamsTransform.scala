/*
 * Declares one String param holding the prefix for ensemble model prediction column names.
 */
package com.valnelin.spark.ml.logistic_regression

import org.apache.spark.ml.param._

trait LogisticRegressionParamsTransform extends Params {
  final val LgPrefixEnsembleModelPredictionName: Param[String] = new Param[String](this, "LgPrefixEnsembleModelPredictionName", "prefix to the predicted column")
}
