/*
 * Holds one linear SVM training configuration, with an optional goodness-of-fit summary, and
 * renders it as "key -> value" text lines.
 */
package com.valnelin.spark.ml.svm

import com.valnelin.spark.ml.utils.ClassificationGoodnessOfFit //TODO This package dont need to depend on other one.

case class LinearSvmHyperParametersSet(var typeOfModel: String, var BalancedSampling: Boolean,
                                       var BalanceSamplingType: String,
                                       var lambda: Double, var numOfIter: Int, var Threshold: Option[Double],
                                       var negativeSamplesLocation: Option[String],
                                       var InitialWeights: Option[Vector[Double]],
                                       var modelSumary: Option[ClassificationGoodnessOfFit]) extends Serializable {

  /**
   * Computed once at construction, so later reassignment of the var fields is not reflected here.
   */
  val toListStrings: List[String] = {
    // Each ::= prepends, so the list comes out reversed: typeOfModel ends up last, and the summary
    // lines (unweighted first) or the None line come first.
    var aux = List[String]()
    aux ::= s"typeOfModel -> ${
      typeOfModel
    }"
    aux ::= s"BalancedSampling -> ${
      BalancedSampling
    }"
    aux ::= s"BalanceSamplingType -> ${
      BalanceSamplingType

    }"
    aux ::= s"lambda -> ${
      lambda
    }"
    aux ::= s"numOfIter -> ${
      numOfIter
    }"
    aux ::= s"Threshold -> ${
      Threshold
    }"
    aux ::= s"negativeSamplesLocation-> ${
      negativeSamplesLocation
    }"
    aux ::= s"InitialWeights-> ${
      InitialWeights
    }"
    // A summary adds three lines instead of one, giving 11 entries rather than 9; each tuple is
    // read as precision, recall and F1 in that order.
    modelSumary match {
      case None => aux ::= s"modelSumary-> None"
      case Some(ms: ClassificationGoodnessOfFit) =>
        aux ::= s"weighted -> precision:${
          ms.weighted._1
        },recall:${
          ms.weighted._2
        },f1_scaore:${
          ms.weighted._3
        }"
        aux ::= s"all ->  precision:${
          ms.all._1
        },recall:${
          ms.all._2
        },f1_scaore:${
          ms.all._3
        }"
        aux ::= s"unweighted ->  precision:${
          ms.unweighted._1
        },recall:${
          ms.unweighted._2
        },f1_scaore:${
          ms.unweighted._3
        }"
    }
    aux
  }
}
