package com.valnelin.spark.ml.utils

import com.valnelin.spark.ml.treeboosting.TypeformRandomForestModel

import scala.util.{Random, Failure, Success, Try}
import com.valnelin.spark.ml.logistic_regression.TypeformLogisticRegressionModel
import com.valnelin.spark.ml.svm.TypeformLinealSvmModel
import org.apache.log4j.{Level, Logger}
import org.apache.spark.ml.classification._
import org.apache.spark.sql.SparkSession

object LoadModel {
  /**
   * Lazy and transient, so the logger is created on first use and is not serialized with the
   * object.
   */
  @transient lazy val logg: Logger = Logger.getLogger(this.getClass.getName)
  // With the level at ERROR, the warn calls in this object, including the next one, are filtered
  // out. Only the error calls in the both-missing cases are emitted.
  logg.setLevel(Level.ERROR)
  logg.warn("Starting completion_rate application")

  /** @param sc  , spark Session
    * @param loc , folder of the saved models, read under s3a://
    * @return the loaded model, with whichever of its parts were found
    */
  def loadLogisticRegression(sc: SparkSession, loc: String): TypeformLogisticRegressionModel = {
    val oneVsall = Try({
      sc.sparkContext
        .objectFile[(String, LogisticRegressionModel)](s"s3a://$loc" + "oneVsAll.model")
        .collect()
        .toList
    })
    // collect()(0) keeps only the first saved model. If the file holds no elements, the index
    // error becomes a Failure inside the Try, just as a missing path does.
    val multi = Try({
      sc.sparkContext
        .objectFile[LogisticRegressionModel](s"s3a://$loc" + "multiclass.model")
        .collect()(0)
    })
    (oneVsall, multi) match {
      // The random suffix makes each load produce a different uid, for example
      // "logisticRegression_0.42…".
      case (Success(l1), Success(l2)) =>
        new TypeformLogisticRegressionModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = Some(l2))
      // The one-vs-all list was read but the multiclass part failed. The failure is logged and the
      // model is built with multiclassModel = None.
      case (Success(l1), Failure(leM)) =>
        logg.warn("Model Muliclass not found , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformLogisticRegressionModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = None)
      case (Failure(leOvA), Success(l2)) =>
        logg.warn("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        new TypeformLogisticRegressionModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = Some(l2))
      // Even when both parts fail, a model is still returned with both fields set to None. Callers
      // must therefore handle a wrapper that holds no models.
      case (Failure(leOvA), Failure(leM)) =>
        logg.error("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        logg.error("Model Muliclass Not Founr  , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformLogisticRegressionModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = None)
    }

  }

  /** @param sc  , spark Session
    * @param loc , folder of the saved models, read under s3a://
    * @return the loaded model, with whichever of its parts were found
    */
  def loadSvm(sc: SparkSession, loc: String): TypeformLinealSvmModel = {
    // Same folder layout and fallback rules as loadLogisticRegression, but the elements are read
    // as LinearSVCModel.
    val oneVsall = Try({
      sc.sparkContext
        .objectFile[(String, LinearSVCModel)](s"s3a://$loc" + "oneVsAll.model")
        .collect()
        .toList
    })
    // As in the logistic loader, an empty or missing file ends up as a Failure, and only the first
    // element is kept.
    val multi = Try({
      sc.sparkContext
        .objectFile[LinearSVCModel](s"s3a://$loc" + "multiclass.model").collect()(0)
    })
    (oneVsall, multi) match {
      case (Success(l1), Success(l2)) =>
        new TypeformLinealSvmModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = Some(l2))
      case (Success(l1), Failure(leM)) =>
        logg.warn("Model Muliclass not found , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformLinealSvmModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = None)
      case (Failure(leOvA), Success(l2)) =>
        logg.warn("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        new TypeformLinealSvmModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = Some(l2))
      case (Failure(leOvA), Failure(leM)) =>
        logg.error("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        logg.error("Model Muliclass Not Founr  , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformLinealSvmModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = None)
    }

  }

  /** @param sc  , spark Session
    * @param loc , folder of the saved models, read under s3a://
    * @return the loaded model, with whichever of its parts were found
    */

  def loadRandomForest(sc: SparkSession, loc: String): TypeformRandomForestModel = {
    // Each one-vs-all element here is a three-field tuple of String, Double and model. The element
    // type must match what was written to that file.
    val oneVsall = Try({
      sc.sparkContext
        .objectFile[(String, Double, RandomForestClassificationModel)](s"s3a://$loc" + "oneVsAll.model")
        .collect()
        .toList
    })
    // Only the first saved random forest is kept, and an empty result becomes a Failure.
    val multi = Try({
      sc.sparkContext
        .objectFile[RandomForestClassificationModel](s"s3a://$loc" + "multiclass.model").collect()(0)
    })
    (oneVsall, multi) match {
      case (Success(l1), Success(l2)) =>
        new TypeformRandomForestModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = Some(l2))
      case (Success(l1), Failure(leM)) =>
        logg.warn("Model Muliclass not found , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformRandomForestModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = Some(l1), multiclassModel = None)
      case (Failure(leOvA), Success(l2)) =>
        logg.warn("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        new TypeformRandomForestModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = Some(l2))
      // Both reads failed. Both errors are logged, and the wrapper is returned with no models
      // rather than an exception being thrown.
      case (Failure(leOvA), Failure(leM)) =>
        logg.error("Model One vs All not found , that might be expected result , depending of options used at training : " + leOvA.getMessage)
        logg.error("Model Muliclass Not Founr  , that might be expected result , depending of options used at training : " + leM.getMessage)
        new TypeformRandomForestModel(uid = s"logisticRegression_${Random.nextDouble()}",
          oneVsAllModels = None, multiclassModel = None)
    }
  }
}
