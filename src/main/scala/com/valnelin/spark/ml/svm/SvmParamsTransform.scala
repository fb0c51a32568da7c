/*
 * Declares one Param: the prefix a transform stage uses when naming its SVM ensemble prediction
 * column.
 */
package com.valnelin.spark.ml.svm

import org.apache.spark.ml.param.{Param, Params}

trait SvmParamsTransform extends Params {

  final val SvmPrefixEnsembleModelPredictionName: Param[String] = new Param[String](
    this,
    "SvmPrefixEnsembleModelPredictionName",
    "prefix to the predicted column"
  )

}
