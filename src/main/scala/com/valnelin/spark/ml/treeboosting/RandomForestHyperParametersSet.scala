/*
 * Holds the settings of one random forest training run, optionally with its fit summary, and
 * renders them as "name -> value" strings.
 */
package com.valnelin.spark.ml.treeboosting

import com.valnelin.spark.ml.utils.ClassificationGoodnessOfFit

case class RandomForestHyperParametersSet( var  typeOfModel: String,
                                           var  BalancedSampling: Boolean,
                                           var  BalanceSamplingType:String,
                                           var  maxDepth:Int,
                                           var numTrees:Int,
                                           var impurity: String,
                                           var  seed:Long,
                                           var  Threshold:Option[Double],
                                           var negativeSamplesLocation:Option[String],
                                           var InitialWeights:Option[Vector[Double]],
var modelSumary: Option[ClassificationGoodnessOfFit]){
    /**
     * Built once when the instance is created, so later assignments to the var fields do not
     * change it. Each line is prepended with ::, so the list comes out reversed: summary lines
     * first, typeOfModel last.
     */
    val toListStrings: List[String] = {
      var aux: List[String]=List[String]()
      aux=s"typeOfModel -> $typeOfModel"::aux
      aux=s"BalancedSampling -> $BalancedSampling"::aux
      aux=s"BalanceSamplingType -> $BalanceSamplingType"::aux

      aux=s"maxDepth -> $maxDepth"::aux

      aux=s"numTrees -> $numTrees"::aux
      aux=s"impurity -> $impurity"::aux
      aux=s"seed -> $seed"::aux
      aux=s"Threshold -> $Threshold"::aux

      aux=s"negativeSamplesLocation-> $negativeSamplesLocation"::aux

      aux=s"InitialWeights-> $InitialWeights"::aux

      // Each metric tuple is read as (precision, recall, f1). With a summary, three lines are
      // added and unweighted ends up first in the list; without one, a single None line is added.
      modelSumary match {
      case Some(ms) =>{
        aux=s"weighted -> precision:${ms.weighted._1},recall:${ms.weighted._2},f1_scaore:${ms.weighted._3}"::aux
        aux=s"all ->  precision:${ms.all._1},recall:${ms.all._2},f1_scaore:${ms.all._3}"::aux
        aux=s"unweighted ->  precision:${ms.unweighted._1},recall:${ms.unweighted._2},f1_scaore:${ms.unweighted._3}"::aux
      }
      case None => aux=s"modelSumary-> None"::aux
      }
     aux

    }
  }
