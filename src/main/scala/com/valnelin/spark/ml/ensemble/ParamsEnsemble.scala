/*
 * Declares the Spark ML params an ensemble step reads: the id column name, a use-case encoding,
 * weights for each model's predictions, staging locations for stats, models and negative samples,
 * and a cloud profile name. No defaults are set here, so reading an unset param fails, and the
 * mixing class must supply uid and copy.
 */
package com.valnelin.spark.ml.ensemble

import org.apache.spark.ml.param._

trait ParamsEnsemble extends Params {

  final val IdCol = new Param[String](this, "IdCol", "Name of the column with the id for the record")
  final val TmpStats = new Param[String](this, "TmpStats", "Location of the stats before publishing")
  final val UseCaseMapping = new Param[Option[Map[String, Double]]](this, "useCaseMapping", "Encoding the use case")
  /**
   * Each pair couples a String key with the Double weight given to that model's predictions.
   */
  final val EnsembleModelWeights = new Param[List[(String, Double)]](this, "EnsembleModelWeights", "Weight assign to the predictions of the model in ensemble")
  final val TmpModels: Param[String] = new Param[String](this, "TmpModels", "Location of the models before publishing")

  final val AwsProfile: Param[String] = new Param[String](this, "AwsProfile", "Aws profile")
  final val TmpNegativeSamples: Param[String] = new Param[String](this, "TmpNegativeSamples", "Location of the negative Samples before publishing for one vs all models")
  final val TmpNegativeSamplesFilteredByNoPred: Param[String] = new Param[String](this, "TmpNegativeSamplesFilteredByNoPred", "Location of the negative Samples before publishing for one vs all models")
}
