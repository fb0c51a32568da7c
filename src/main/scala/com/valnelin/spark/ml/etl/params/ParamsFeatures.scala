/*
 * Spark ML params for building features: the variable names to use, a Typesafe Config describing
 * them, save and centering switches, the location of the centering mean and std, and a phase
 * string.
 */
package com.valnelin.spark.ml.etl.params

import org.apache.spark.ml.param._
import com.typesafe.config.Config

trait ParamsFeatures extends Params {

  final val VarsToFeature = new Param[List[String]](this, "varsToFeature", "variables to be used as features")
  final val SaveAsFeatures = new Param[Boolean](this, "SaveAsFeatures", "whether we want to save the file as final set of features")
  /**
   * Holds a whole Typesafe Config object rather than a file path.
   */
  final val ConfigFile = new Param[Config](this, "ConfigFile", "Config file with information of variables")
  final val CenteredFeature = new Param[Boolean](this, "CenteredFeature", "centered features or not")
  final val CenteredFeatureLoc = new Param[String] (this, "CenteredFeatureLoc", "mean and std for centered features")
  final val Phase = new Param[String](this,"Phase","wheter trainifg or predicting")
}
