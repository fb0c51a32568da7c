/*
 * Fits each of the three one-vs-all classifiers on MlData.featured and runs the same checks on
 * every one through check. The model's own, reloaded and copied predictions must agree, the schema
 * type must match transformSchema, most of the 300 rows must get their own class, and the model
 * and the one-vs-all negative samples must be saved in a bucket folder under S3_STUB_ROOT. Each
 * test then refits without balance sampling, which must still score all 300 rows, and again with
 * numeric labels and no mapping on MlData.featuredByNumber. TestSpark.bucket empties each bucket
 * first, so files from an earlier run can't satisfy the checks.
 */
package com.valnelin.spark.ml

import better.files.File
import com.valnelin.spark.TestSpark
import com.valnelin.spark.ml.MlData.{featured, mapping}
import com.valnelin.spark.ml.logistic_regression.TypeformLogisticRegression
import com.valnelin.spark.ml.svm.TypeformLinearSvm
import com.valnelin.spark.ml.treeboosting.TypeformRandomForestClassification
import com.valnelin.spark.ml.utils.{LoadModel, NegativeSamples}
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import org.apache.spark.ml.Model
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.sql.DataFrame
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class ModelsTest {
  private val root = File(sys.env("S3_STUB_ROOT"))
  private val spark = TestSpark.context.session

  /**
   * Sorting by account and x1 gives every DataFrame the same row order, so predictions from
   * different transforms can be compared as lists; each cell is a Seq because a row may carry
   * several predicted classes.
   */
  private def predictions(out: DataFrame, column: String) =
    out.orderBy("account", "x1").select(column).collect().map(_.getSeq[Double](0)).toList

  /** The classes are easy to tell apart: most rows get their own class. */
  private def mostlyRight(data: DataFrame, predicted: List[Seq[Double]]): Unit = {
    // A hit is a prediction equal to the one-element list of the label, so a row predicted as two
    // classes counts as a miss even if one is right; more than 200 of the 300 rows must hit.
    val hits = data.orderBy("account", "x1").select("label").collect().map(_.getDouble(0)).zip(predicted)
      .count { case (l, p) => p == Seq(l) }
    assertTrue(hits > 200, s"$hits of 300")
  }

  /**
   * Fitted model columns, as its schema declares them, saved files and negative samples, and the
   * loaded and the copied model predicting the same.
   */
  private def check[M <: Model[M]](b: String, column: String, model: M, loaded: DataFrame): Unit = {
    // The fitted, the reloaded and a fresh copy with no extra params must all give the same lists,
    // so saving and copying keep the whole fitted state.
    val fitted = model.transform(featured)
    val predicted = predictions(fitted, column)
    assertEquals(predicted, predictions(loaded, column))
    assertEquals(predicted, predictions(model.copy(ParamMap.empty).transform(featured), column))
    assertEquals(fitted.schema(column).dataType, model.transformSchema(featured.schema)(column).dataType)
    mostlyRight(featured, predicted)
    // _SUCCESS is the marker Spark's writer leaves after a completed save, so it shows the
    // one-vs-all model was fully written.
    assertTrue((root / b / "model" / "oneVsAll.model" / "_SUCCESS").exists)
    val negatives = Json.parse((root / b / "negatives_ova.json").contentAsString).as[NegativeSamples]
    // The negative samples must come from the one-vs-all model and cover all five class names of
    // mapping, and no multiclass samples file may appear.
    assertEquals("oneVsAll", negatives.all.head.modelType)
    assertEquals(mapping.keySet, negatives.all.head.sampleClasses.map(_.originalClass).toSet)
    assertFalse((root / b / "negatives_multi.json").exists)
  }

  @Test def logisticRegressionFitsSavesAndLoads(): Unit = {
    val b = TestSpark.bucket("lr")
    // The grid offers penalties 5.0 and 0.0 with one starting point; on these well-separated
    // classes the search must pick lambda 0.0.
    val lr = new TypeformLogisticRegression().setAwsProfile("p").setTmpModels(s"$b/model/")
      .setTmpNegativeSamplesOneVsAll(s"$b/negatives_ova.json").setTmpNegativeSamplesMulticlass(s"$b/negatives_multi.json")
      .setIdCol("account").setRangeForPenalty(List(5.0, 0.0)).setRangeForElasicNet(List(0.0)).setNumOfIter(20)
      .setUseCaseMapping(Some(mapping)).setRangeForStartingPoints(List(1))
    val model = lr.fit(featured)
    assertTrue(lr.statsInfo.elementsOfStats.exists(s => s.name == "logisticRegression:optimal" && s.value.contains("lambda -> 0.0")))
    check(b, "logistic_oneVsAll_model_label", model, LoadModel.loadLogisticRegression(spark, s"$b/model/").transform(featured))

    // Fits again with balance sampling off; the model must still label all 300 rows, none dropped.
    val unbalanced = lr.setBalanceSampling(false).setRangeForPenalty(List(0.0)).fit(featured)
    assertEquals(300, unbalanced.transform(featured).select("logistic_oneVsAll_model_label").count())

    // With the mapping removed, the labels are the numbers 0.0 to 4.0 of MlData.featuredByNumber,
    // and the accuracy bar stays the same.
    val byNumber = lr.setBalanceSampling(true).setUseCaseMapping(None).fit(MlData.featuredByNumber)
    mostlyRight(MlData.featuredByNumber, predictions(byNumber.transform(MlData.featuredByNumber), "logistic_oneVsAll_model_label"))
  }

  @Test def linearSvmFitsSavesAndLoads(): Unit = {
    val b = TestSpark.bucket("svm")
    val svm = new TypeformLinearSvm().setAwsProfile("p").setTmpModels(s"$b/model/")
      .setTmpNegativeSamplesOneVsAll(s"$b/negatives_ova.json").setTmpNegativeSamplesMulticlass(s"$b/negatives_multi.json")
      .setIdCol("account").setRangeForPenalty(List(0.0)).setNumOfIter(20).setWithIntersept(true)
      .setUseCaseMapping(Some(mapping)).setRangeForStartingPoints(List(1))
    // The SVM grid has a single penalty and fits with an intercept; the rest mirrors the logistic
    // test.
    val model = svm.fit(featured)
    check(b, "svm_oneVsAll_model_label", model, LoadModel.loadSvm(spark, s"$b/model/").transform(featured))

    val unbalanced = svm.setBalanceSampling(false).fit(featured)
    assertEquals(300, unbalanced.transform(featured).select("svm_oneVsAll_model_label").count())

    val byNumber = svm.setBalanceSampling(true).setUseCaseMapping(None).fit(MlData.featuredByNumber)
    mostlyRight(MlData.featuredByNumber, predictions(byNumber.transform(MlData.featuredByNumber), "svm_oneVsAll_model_label"))
  }

  @Test def randomForestFitsSavesAndLoads(): Unit = {
    val b = TestSpark.bucket("rf")
    // The forest grid is a single point of 5 trees, depth 3 and gini, and its starting points are
    // Longs.
    val rf = new TypeformRandomForestClassification().setAwsProfile("p").setTmpModels(s"$b/model/")
      .setTmpNegativeSamplesOneVsAll(s"$b/negatives_ova.json").setTmpNegativeSamplesMulticlass(s"$b/negatives_multi.json")
      .setIdCol("account").setRangeForNumTrees(List(5)).setRangeForMaxDepth(List(3)).setImpurityType(List("gini"))
      .setUseCaseMapping(Some(mapping)).setRangeForStartingPoints(List(1L))
    val model = rf.fit(featured)
    check(b, "random_forest_oneVsAll_model_label", model, LoadModel.loadRandomForest(spark, s"$b/model/").transform(featured))
    // the grid's forests are seeded at random
    assertNotEquals(List("0"), rf.statsInfo.elementsOfStats.find(_.name == "one vs all:max  iterations").get.value)

    val unbalanced = rf.setBalanceSampling(false).fit(featured)
    assertEquals(300, unbalanced.transform(featured).select("random_forest_oneVsAll_model_label").count())

    val byNumber = rf.setBalanceSampling(true).setUseCaseMapping(None).fit(MlData.featuredByNumber)
    mostlyRight(MlData.featuredByNumber, predictions(byNumber.transform(MlData.featuredByNumber), "random_forest_oneVsAll_model_label"))
  }
}
