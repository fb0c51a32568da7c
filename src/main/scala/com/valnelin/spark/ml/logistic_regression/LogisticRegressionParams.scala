/*
 * Spark ML params for tuning logistic regression: staging locations for models and negative
 * samples, and search ranges for penalty, elastic net, threshold and starting points. It also
 * declares an iteration count, optional initial weights and model-selection settings. Only
 * declarations are here, so uid, copy and all values come from the mixing class.
 */
package com.valnelin.spark.ml.logistic_regression

import org.apache.spark.ml.param._

trait LogisticRegressionParams extends Params {
  /**
   * Registered under the name "Awsprofile", which differs in case from the field, so name-based
   * lookups such as getParam need that exact spelling.
   */
  final val AwsProfile: Param[String] = new Param[String](this, "Awsprofile", "Profile that might be ned to wrtite to S3 , depending from where is trying to write")
  final val TmpModels: Param[String] = new Param[String](this, "TmpModels", "Location of the models before publishing")
  final val TmpNegativeSamplesOneVsAll: Param[String] = new Param[String](this, "TmpNegativeSamplesOneVsAll", "Location of the negative Samples before publishing for one vs all models")
  final val TmpNegativeSamplesMulticlass: Param[String] = new Param[String](this, "TmpNegativeSamplesMulticlass", "Location of the negative Samples before publishing for multiclass")

  final val IdCol = new Param[String](this, "IdCol", "Name of the column with the id for the record")

  final val RangeForPenalty = new Param[List[Double]](this, "RangeForPenalty", "RangeForPenalty and the step size")
  final val RangeForElasicNet = new Param[List[Double]](this, "RangeForElasicNet", "RangeForPenalty and the step size on elesticnet")
  final val NumOfIter = new Param[Int](this, "NumOfIter", "Number of Iterations")

  /**
   * Vector here is Scala's immutable Vector, not Spark's ml.linalg Vector, because only the param
   * package is imported.
   */
  final val InitialWeights = new Param[Option[Vector[Double]]](this, "InitialWeights", "Initial weights for the LBFs optimizer")
  /**
   * Registered under the name "threshold" rather than the field name, so name-based access and
   * explainParams show "threshold".
   */
  final val RangeForThreshold = new Param[List[Double]](this, "threshold", "Sets the threshold that separates positive predictions from negative predictions in Binary Logistic Regression.")

  final val UseCaseMapping: Param[Option[Map[String, Double]]] = new Param[Option[Map[String, Double]]](this, "useCaseMapping", "Encoding the use case")
  final val BalanceSampling: Param[Boolean] = new Param[Boolean](this, "BalanceSampling", "whether to add balance sampling")

  final val OptimalModelCriteria: Param[String] = new Param[String](this, "OptimalModelCriteria", "Criteria to chose optimal , f1_score uis used but it could be calculated [all,unweighted,weighted]")
  final val RangeForStartingPoints = new Param[List[Int]](this, "RangeForStartingPoints", "Number of initial random points to start the algorithm from")


}
