/*
 * Spark ML params for encoding raw data: Int-typed id and label columns, a list of Int data
 * columns, a use-case encoding or class count, and output column names. It also holds
 * balanced-sampling switches and a split fraction. No defaults are set, so implementing classes
 * must set or default every param they read.
 */
package com.valnelin.spark.ml.etl.params

import org.apache.spark.ml.param._

trait ParamsEncodingRootData extends Params {

  final val idCol = new Param[Int](this, "idCol", "Name of the column with the id for the record")
  final val YCols = new Param[Int](this, "YCols", "Column with the use cases")
  final val XCols = new Param[List[Int]](this,"XCols","Columns with the data")
  final val useCaseMapping = new Param[Option[Map[String, Double]]](this, "useCaseMapping", "Encoding the use case")
  final val LocUseCaseMapping = new Param[String](this, "locUseCaseMapping", "Location")
  final val NumberOfClasses = new Param[Int](this,"NumberOfClasses","Pass the number of classes instead of the dictionary , dictinary takes preference")
  final val YHatColEncoding = new Param[String](this, "YHatColEncoding", "Column with the output of the encoding")
  final val YHatColSplit =  new Param[String](this, "YHatColSplit", "Column with the output of the split")
  final val BalanceSampling = new Param[Boolean](this, "BalanceSampling", "whether to add balance sampling")
  final val BalanceSamplingMethod = new Param[String](this, "BalanceSamplingMethod", "method for  balance sampling [minimum,percent] ")
  final val YHatColAccountHistory = new Param[String](this, "YHatColAccountHistory", "Column with account history of forms")
  /**
   * Wrapped in Option so that None can be stored explicitly. The doc string puts 70% into training
   * by default and splits the rest evenly, so 0.7 leaves 0.15 each for validation and test.
   */
  final val SplitThreshold= new Param[Option[Double]](this, "SplitThreshold", "the % of daat to taining , validation and test will be  50% of the remaining a default of 70%")

}
