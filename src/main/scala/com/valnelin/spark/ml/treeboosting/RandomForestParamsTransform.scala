/*
 * Declares one Param: the prefix a transform stage uses when naming its random-forest ensemble
 * prediction column.
 */
package com.valnelin.spark.ml.treeboosting

import org.apache.spark.ml.param.{Param, Params}

trait RandomForestParamsTransform extends Params {

  final val RfPrefixEnsembleModelPredictionName: Param[String] = new Param[String](
    this,
    "RfPrefixEnsembleModelPredictionName",
    "prefix to the predicted column"
  )

}
