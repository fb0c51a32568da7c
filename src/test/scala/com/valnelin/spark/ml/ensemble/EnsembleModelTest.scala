/*
 * Feeds hand-made rows of per-model prediction columns to an EnsembleModel that weighs logistic_
 * columns 2 and svm_ columns 1. It checks the top-voted class of each row, the schema against
 * transformSchema, the stats, and the files written to the bucket. A frame with no model columns
 * at all yields a null ensemble_prediction.
 */
package com.valnelin.spark.ml.ensemble

import better.files.File
import com.valnelin.spark.TestSpark
import com.valnelin.spark.ml.utils.NegativeSamples
import com.valnelin.spark.ml.utils.NegativeSamplesConverter._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class EnsembleModelTest {
  private val root = File(sys.env("S3_STUB_ROOT"))
  private val spark = TestSpark.context.session
  import spark.implicits._

  /**
   * Each weight entry is a column prefix followed by its vote weight after the comma; each call
   * builds a fresh model that writes into bucket b.
   */
  private def ensemble(b: String) = new EnsembleModel().setIdCol("id").setAwsProfile("p")
    .setUseCaseMapping(Some(Map("a" -> 0.0, "b" -> 1.0, "c" -> 2.0)))
    .setEnsembleModelWeights(List("logistic_,2", "svm_,1")).setTmpModels(s"$b/ensemble/")
    .setTmpNegativeSamples(s"$b/negatives.json").setTmpNegativeSamplesFilteredByNoPred(s"$b/negatives_filtered.json")

  @Test def weightedVotesGiveTheTopClassesWithStatsAndNegativeSamples(): Unit = {
    val b = TestSpark.bucket("ensemble")
    // Row 3 gives 2.0 two logistic votes against one svm vote for 1.0. Row 4 has no logistic
    // class, so svm's single vote for 0.0 decides.
    val in = Seq(
      (1, 0.0, Seq(0.0), 1.0),        // logistic (weight 2) wins
      (2, 1.0, Seq(1.0, 2.0), 2.0),   // 1.0 twice, 2.0 three times
      (3, 2.0, Seq(2.0), 1.0),
      (4, 1.0, Seq.empty[Double], 0.0)
    ).toDF("id", "original_classes", "logistic_oneVsAll_model_label", "svm_multiclass_model_label")
    val model = ensemble(b)
    val result = model.transform(in)
    val out = result.orderBy("id").select("prediction").collect().map(_.getSeq[Double](0)).toList
    assertEquals(List(Seq(0.0), Seq(2.0), Seq(2.0), Seq(0.0)), out)
    assertEquals(result.schema.map(f => f.name -> f.dataType), model.transformSchema(in.schema).map(f => f.name -> f.dataType))

    val stats = model.getStatsTest.elementsOfStats.map(s => s.name -> s.value.head).toMap
    assertEquals(4.0, stats("records_"))
    // The unweighted precision stat must appear exactly once among the stats.
    assertEquals(1, model.getStatsTest.elementsOfStats.count(_.name == "unweighted_:precision"))
    // pooled: 2 true and 2 false positives: 2 / (2 + 2)
    assertEquals(0.5, stats("all_:precision"), 1e-9)
    assertTrue((root / b / "ensemble" / "model.created.txt").exists)
    val negatives = Json.parse((root / b / "negatives.json").contentAsString).as[NegativeSamples]
    assertEquals("ensemble", negatives.all.head.modelType)
    // The filtered negative samples go to their own file and hold two entries.
    assertEquals(2, Json.parse((root / b / "negatives_filtered.json").contentAsString).as[NegativeSamples].all.size)
  }

  @Test def withoutModelColumnsThePredictionIsNull(): Unit = {
    val out = ensemble(TestSpark.bucket("ensemble")).transform(Seq((1, 0.0)).toDF("id", "label"))
    assertTrue(out.select("ensemble_prediction").head.isNullAt(0))
  }
}
