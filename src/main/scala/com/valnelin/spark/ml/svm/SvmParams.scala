/*
 * Declares the settings an SVM estimator reads as Spark ML Params: scratch locations and an AWS
 * profile for writing output, the record id column, search ranges for penalty, threshold and
 * random starts, and optimizer, sampling and model-selection choices. Each Param is created with
 * this instance as its parent, so values live in the param map of whatever stage mixes the trait
 * in. The trait itself sets no defaults and adds no setters or validators.
 */
package com.valnelin.spark.ml.svm

import org.apache.spark.ml.param.{Param, Params}

trait SvmParams extends Params {

  final val AwsProfile: Param[String] = new Param[String](
    this,
    "Awsprofile",
    "Profile that might be ned to wrtite to S3 , depending from where is trying to write"
  )

  final val TmpModels: Param[String] = new Param[String](
    this,
    "TmpModels",
    "Location of the models before publishing"
  )

  final val TmpNegativeSamplesOneVsAll: Param[String] = new Param[String](
    this,
    "TmpNegativeSamplesOneVsAll",
    "Location of the negative Samples before publishing for one vs all models"
  )

  final val TmpNegativeSamplesMulticlass: Param[String] = new Param[String](
    this,
    "TmpNegativeSamplesMulticlass",
    "Location of the negative Samples before publishing for multiclass"
  )

  final val IdCol: Param[String] = new Param[String](
    this,
    "IdCol",
    "Name of the column with the id for the record"
  )

  /**
   * The list's layout (range bounds and step, per the doc text) is left to the reader of the
   * value, since no validator is attached.
   */
  final val RangeForPenalty: Param[List[Double]] = new Param[List[Double]](
    this,
    "RangeForPenalty",
    "RangeForPenalty and the step size"
  )

  final val NumOfIter: Param[Int] = new Param[Int](
    this,
    "NumOfIter",
    "Number of Iterations"
  )

  /**
   * The Vector here is Scala's immutable Vector, not Spark's linalg Vector, because only Param and
   * Params are imported; None leaves the weights unset.
   */
  final val InitialWeights: Param[Option[Vector[Double]]] = new Param[Option[Vector[Double]]](
    this,
    "InitialWeights",
    "Initial weights for the LBFs optimizer"
  )

  /**
   * Registered under the name "threshold", so lookups by name, such as getParam, must use that
   * string rather than the field name.
   */
  final val RangeForThreshold: Param[List[Double]] = new Param[List[Double]](
    this,
    "threshold",
    "Sets the threshold that separates positive predictions from negative predictions in Binary Logistic Regression."
  )

  final val WithIntersept: Param[Boolean] = new Param[Boolean](
    this,
    "WithIntersept",
    "Whether to fit the model with pr without intersept"
  )

  final val UseCaseMapping: Param[Option[Map[String, Double]]] = new Param[Option[Map[String, Double]]](
    this,
    "useCaseMapping",
    "Encoding the use case"
  )

  final val BalanceSampling: Param[Boolean] = new Param[Boolean](
    this,
    "BalanceSampling",
    "whether to add balance sampling"
  )

  final val OptimalModelCriteria: Param[String] = new Param[String](
    this,
    "OptimalModelCriteria",
    "Criteria to chose optimal , f1_score uis used but it could be calculated [all,unweighted,weighted]"
  )

  /**
   * Holds Int counts here, while the random-forest trait uses Long for a Param of the same name.
   */
  final val RangeForStartingPoints: Param[List[Int]] = new Param[List[Int]](
    this,
    "RangeForStartingPoints",
    "Number of initial random points to start the algorithm from"
  )

}
