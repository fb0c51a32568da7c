/*
 * Declares the settings a random-forest estimator reads as Spark ML Params: scratch locations and
 * an AWS profile for writing output, the record id column, candidate lists for tree count, depth,
 * impurity, threshold and random starts, plus sampling, selection and checkpoint settings. Params
 * are bound to this instance, so values are stored in the mixing-in stage's param map. Many names
 * match the SVM trait, but they are separate Param objects with a different parent.
 */
package com.valnelin.spark.ml.treeboosting

import org.apache.spark.ml.param.{Param, Params}

trait RandomForestParams extends Params {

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

  final val RangeForNumTrees: Param[List[Int]] = new Param[List[Int]] (
    this,
    "RangeForNumTrees",
    "Number of trres used , the more trees used the more complex the moel is.."
  )

  /**
   * Looked up by the string "RangeForMaxDeth", not the field name; the default depth named in the
   * doc text is not set by this trait.
   */
  final val RangeForMaxDepth: Param[List[Int]] = new Param[List[Int]] (
    this,
    "RangeForMaxDeth",
    "Max deth that we allow the individual trees to growth , it will have a default of 4 levels"
  )

  /**
   * Plain strings with no allowed-value check, so any spelling besides the two named in the doc is
   * accepted here.
   */
  final val ImpurityType: Param[List[String]] = new Param[List[String]] (
    this,
    "ImpurityType",
    "entropy and gini , gini would be used as default."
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
   * Registered as "threshold", so lookups by name must use that string.
   */
  final val RangeForThreshold: Param[List[Double]] = new Param[List[Double]](
    this,
    "threshold",
    "Sets the threshold that separates positive predictions from negative predictions in Binary Logistic Regression."
  )

  /**
   * Typed as List[Long], unlike the SVM trait's List[Int] for the same name.
   */
  final val RangeForStartingPoints: Param[List[Long]] = new Param[List[Long]](
    this,
    "RangeForStartingPoints",
    "Number of initial random points to start the algorithm from"
  )

  /**
   * A single Int, not a range, read as the iteration interval between checkpoints.
   */
  final val IterarionsToCheckpoint: Param[Int] = new Param[Int](
    this,
    "IterarionsToCheckpoint",
    "Number of iterations at which point a checkpoint will be created"
  )



}
