/*
 * Holds one set of logistic regression settings (model type, balanced-sampling choice and type,
 * regularisation lambda, elastic-net mix, iteration count, optional threshold, negative-sample
 * location and initial weights) plus an optional goodness-of-fit summary, and renders them as
 * "name -> value" text lines. The fields are vars, but toListStrings is a val computed once at
 * construction, so reassigning a field later does not change it.
 */
package com.valnelin.spark.ml.logistic_regression
import com.valnelin.spark.ml.utils.ClassificationGoodnessOfFit

case class LogisticRegressionHyperParametersSet(
                                                 var typeOfModel: String,
                                                 var BalancedSampling: Boolean,
                                                 var BalanceSamplingType: String,
                                                 var lambda    :Double ,
                                                 var elasticNet: Double ,
                                                 var numOfIter : Int,
                                                 var Threshold: Option[Double],
                                                 var negativeSamplesLocation:Option[String],
                                                 var InitialWeights:Option[Vector[Double]],
                                                 var modelSumary:Option[ClassificationGoodnessOfFit]
                                               ){

  /**
   * Each line is prepended, so the list comes out in reverse: the summary lines sit at the head
   * and typeOfModel is the last element.
   */
  val   toListStrings  :List[String]= {
    var aux = List[String]()
    aux =s"typeOfModel -> ${typeOfModel}"::aux
    aux =s"BalancedSampling -> ${BalancedSampling}"::aux
    aux =s"BalanceSamplingType -> ${BalanceSamplingType}"::aux
    aux =s"lambda -> ${lambda}" ::aux
    aux =s"elasticNet -> ${elasticNet}"::aux
    aux =s"numOfIter -> ${numOfIter}"::aux
    aux =s"Threshold -> ${Threshold}"::aux
    aux =s"negativeSamplesLocation-> ${negativeSamplesLocation}"::aux
    aux =s"InitialWeights-> ${InitialWeights}"::aux
    // A summary adds three lines, reading the first, second and third tuple elements of weighted,
    // all and unweighted as precision, recall and f1; without one, a single placeholder line is
    // added.
    modelSumary match {
      case Some(ms)=>
        aux =s"weighted -> precision:${ms.weighted._1},recall:${ms.weighted._2},f1_scaore:${ms.weighted._3}"::aux
        aux =s"all ->  precision:${ms.all._1},recall:${ms.all._2},f1_scaore:${ms.all._3}"::aux
        aux =s"unweighted ->  precision:${ms.unweighted._1},recall:${ms.unweighted._2},f1_scaore:${ms.unweighted._3}" :: aux
      case None=>
        aux =s"modelSumary-> None" ::aux
    }
    aux
  }

}
