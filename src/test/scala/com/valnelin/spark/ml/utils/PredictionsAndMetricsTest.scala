/*
 * Covers the helpers around a model: writing predictions for Redshift, the one-class and
 * multi-class metric summaries, the JSON form of negative samples, RangeObject and the named
 * publishing checks. Each metric test builds a tiny table of labels and predictions whose counts
 * can be followed by hand.
 */
package com.valnelin.spark.ml.utils

import com.valnelin.spark.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PredictionsAndMetricsTest {
  private val spark = TestSpark.context.session
  import spark.implicits._

  @Test def predictionsAreWrittenOneRowEachDecodedThroughTheMapping(): Unit = {
    val b = TestSpark.bucket("redshift-out")
    // id 4 holds more predictions than the two asked for: its first two
    val in = Seq((1, "x", Seq(0.0, 1.0)), (2, "y", Seq(1.0)), (3, "z", Seq.empty[Double]), (4, "w", Seq(1.0, 0.0, 1.0)))
      .toDF("id", "other", "prediction")
    // Each prediction becomes one row, its number turned into a name through the mapping and
    // tagged data_source "estimated". Id 3's empty list still gives one row, with a null use_case,
    // and the second argument names the decoded column.
    PrepareDataToRedshift(TestSpark.context)
      .saveForRedshift(in, "use_case", List("id"), 2, s"$b/predictions", Some(Map("started" -> 0.0, "answered" -> 1.0)))
    // Rows are sorted by their text form because a parquet read returns them in no fixed order.
    val out = spark.read.parquet(s"s3a://$b/predictions").collect()
      .map(r => (r.getAs[Int]("id"), Option(r.getAs[String]("use_case")), r.getAs[String]("data_source"))).sortBy(_.toString).toList
    assertEquals(List((1, Some("answered"), "estimated"), (1, Some("started"), "estimated"), (2, Some("answered"), "estimated"),
      (3, None, "estimated"), (4, Some("answered"), "estimated"), (4, Some("started"), "estimated")), out)
  }

  @Test def predictionsNeedExactlyOnePredictionColumn(): Unit = {
    val prepare = PrepareDataToRedshift(TestSpark.context)
    // A frame with no prediction column is refused, and so is one where prediction and
    // old_prediction both count as prediction columns.
    assertThrows(classOf[Exception], () => prepare.saveForRedshift(Seq((1, 1.0)).toDF("id", "label"), "c", List("id"), 1, "out/none", None))
    assertThrows(classOf[Exception], () => prepare.saveForRedshift(
      Seq((1, Seq(1.0), Seq(1.0))).toDF("id", "prediction", "old_prediction"), "c", List("id"), 1, "out/two", None))
  }

  @Test def oneClassPredictionMetrics(): Unit = {
    // Rows are (label, prediction): class 0 is right once and predicted as 1 once, and class 1 is
    // right twice. confusionMatrixExtended gives a pair's count and its share of the 4 rows, here
    // 1 and 0.25.
    val s = SummaryClassificationOneClassPrediction2(Seq((0.0, 0.0), (0.0, 1.0), (1.0, 1.0), (1.0, 1.0)).toDF("label", "prediction"))
    assertEquals(Map((0.0, 0.0) -> 1, (0.0, 1.0) -> 1, (1.0, 1.0) -> 2), s.confusionMatrix)
    assertEquals((1, 0.25), s.confusionMatrixExtended((0.0, 1.0)))
    // class 0 has no false positive: precision 1 / 1
    assertEquals((2, 1.0, 0.5, 2.0 / 3), s.statsPerClass(0.0))
    // Class 1 is right in 2 of the 3 rows predicted as 1, hence 2/3.
    assertEquals(2.0 / 3, s.statsPerClass(1.0)._2, 1e-9)
    // 3 of the 4 rows are right, so the pooled precision, recall and F1 are all 0.75. weighted._1
    // averages the per-class precision by support, 2/4 for each class: 0.5 × 1.0 + 0.5 × 2/3.
    assertEquals((0.75, 0.75, 0.75), s.f1_val.all)
    assertEquals(0.5 * 1.0 + 0.5 * 2.0 / 3, s.f1_val.weighted._1, 1e-9)
  }

  @Test def multiClassPredictionMetrics(): Unit = {
    val s = SummaryClassificationMultiClassPrediction2(
      Seq((0.0, Array(0.0, 1.0)), (1.0, Array(1.0)), (2.0, Array.empty[Double])).toDF("label", "prediction"))
    // A multi-class prediction adds one pair per predicted class, and an empty prediction is
    // recorded as (label, -1.0).
    assertEquals(Map((0.0, 0.0) -> 1, (0.0, 1.0) -> 1, (1.0, 1.0) -> 1, (2.0, -1.0) -> 1), s.confusionMatrix)
    // class 0 is never predicted wrongly, class 2 never rightly
    assertEquals((2, 1.0, 0.5, 2.0 / 3), s.statsPerClass(0.0))
    assertEquals((1, 0.0, 0.0, 0.0), s.statsPerClass(2.0))
    // 2 true positives, 2 false positives and 2 false negatives
    assertEquals((0.5, 0.5, 0.5), s.f1_val.all)
    // the weights are counted over all pairs: 2/4, 1/4, 1/4
    assertEquals(0.5 * 1.0 + 0.25 * 0.5 + 0.25 * 0.0, s.f1_val.weighted._1, 1e-9)
    // A scalar prediction column, named before label, fails an assertion when the summary is
    // built.
    assertThrows(classOf[AssertionError], () => SummaryClassificationMultiClassPrediction2(Seq((1.0, 0.0)).toDF("prediction", "label")))
  }

  @Test def negativeSamplesGoToJsonAndBack(): Unit = {
    import NegativeSamplesConverter._
    import play.api.libs.json.Json
    val samples = NegativeSamples(List(NegativeSample("oneVsAll",
      List(NegativeSampleByClass("started", Array("answered-finished"), 0.5, 0.25, 0.3, List(7, 9))),
      List((("started", "answered"), (3, 0.75))))), "01-02-2026")
    val back = Json.parse(Json.stringify(Json.toJson(samples))).as[NegativeSamples]
    // Case-class equality compares Arrays by reference, so each layer is compared with its nested
    // list emptied, and predictedClass is compared as a List.
    assertEquals(samples.copy(all = Nil), back.copy(all = Nil))
    assertEquals(samples.all.head.copy(sampleClasses = Nil), back.all.head.copy(sampleClasses = Nil))
    val (one, other) = (samples.all.head.sampleClasses.head, back.all.head.sampleClasses.head)
    assertEquals(one.copy(predictedClass = null), other.copy(predictedClass = null))
    assertEquals(one.predictedClass.toList, other.predictedClass.toList)
  }

  @Test def rangesRunFromStartToEndByStep(): Unit = {
    // A range includes the end when a step lands on it (1.0) and stops short otherwise (6 comes
    // after 5). A zero step over equal ends gives one value, and a start past the end fails an
    // assertion.
    assertEquals(List(0.0, 0.25, 0.5, 0.75, 1.0), RangeObject(0.0, 1.0, 0.25))
    assertEquals(List(1, 3, 5), RangeObject(1, 6, 2))
    assertEquals(List(0.5), RangeObject(0.5, 0.5, 0.0))
    assertEquals(List(-10, -9, -8, -7, -6, -5), RangeObject(-10, -5, 1))
    assertThrows(classOf[AssertionError], () => RangeObject(1.0, 0.5, 0.1))
  }

  @Test def publishingChecksByName(): Unit = {
    // An unknown name gives no check, so three names return two, and "Range" is matched despite
    // its capital.
    val List(range, smaller) = PublishingTest.getFunctions(Array("Range", "unknown", "smaller"))
    // The checks are relative to the second value: within 10% of 0.5 means 0.45 to 0.55, so 0.52
    // passes and 0.56 fails, while smaller needs less than 0.45 and bigger needs more than 0.55.
    assertTrue(range(List(0.52), List(0.5), 0.1))
    assertFalse(range(List(0.56), List(0.5), 0.1))
    assertTrue(smaller(List(0.4), List(0.5), 0.1))
    assertFalse(smaller(List(0.46), List(0.5), 0.1))
    val List(bigger) = PublishingTest.getFunctions(Array("bigger"))
    assertTrue(bigger(List(0.56), List(0.5), 0.1))
    assertFalse(bigger(List(0.54), List(0.5), 0.1))
  }
}
