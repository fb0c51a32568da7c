/*
 * Play JSON Reads and Writes for the negative-sample records, mapping case class fields to fixed
 * JSON keys, mostly snake_case. Each Writes and Reads pair uses the same keys, so written JSON
 * reads back into the same structure. Outer formats build on inner ones: the models list uses the
 * per-model formats, which use the per-class ones.
 */
package com.valnelin.spark.ml.utils

import play.api.libs.json.{JsPath, Json, Reads, Writes}
import play.api.libs.functional.syntax._

object NegativeSamplesConverter {

  implicit val negativeClassSampleWrites = new Writes[NegativeSampleByClass] {
    def writes(negativeClass: NegativeSampleByClass) = Json.obj(
      "label" -> negativeClass.originalClass,
      "predicted_label" -> negativeClass.predictedClass,
      "label_class_recall" -> negativeClass.recall,
      "label_class_precision" -> negativeClass.precision,
      "label_class_f1_score" -> negativeClass.f1_score,
      "negative_samples" -> negativeClass.samples
    )
  }

  /**
   * Fields are read in constructor parameter order and combined by apply, and any missing key or
   * wrong type gives a JsError. It is declared before negativeSampleReads, which captures it while
   * initialising.
   */
  implicit val negativeClassSampleReads: Reads[NegativeSampleByClass] = (
    (JsPath \ "label").read[String] and
    (JsPath \ "predicted_label").read[Array[String]] and
    (JsPath \ "label_class_recall").read[Double] and
    (JsPath \ "label_class_precision").read[Double] and
    (JsPath \ "label_class_f1_score").read[Double] and
    (JsPath \ "negative_samples").read[List[Int]]
  )(NegativeSampleByClass.apply _)

  implicit val negativeSampleWrites = new Writes[NegativeSample] {
    def writes(negative: NegativeSample) = Json.obj(
      "model_type" -> negative.modelType,
      "sample_model" -> negative.sampleClasses,
      "confusionMatrix" -> negative.confusionMatrix
    )
  }

  implicit val negativeSampleReads: Reads[NegativeSample] = (
    (JsPath \ "model_type").read[String] and
    (JsPath \ "sample_model").read[List[NegativeSampleByClass]] and
    (JsPath \ "confusionMatrix").read[List[((String, String), (Int, Double))]]
  )(NegativeSample.apply _)

  implicit val negativesSampleWrites = new Writes[NegativeSamples] {
    def writes(negatives: NegativeSamples) = Json.obj(
      "models" -> negatives.all,
      "model_date" -> negatives.date
    )
  }

  /**
   * model_date is required here, so the "Not Provided" default never applies when reading.
   */
  implicit val negativesSampleReads: Reads[NegativeSamples] = (
    (JsPath \ "models").read[List[NegativeSample]] and
    (JsPath \ "model_date").read[String]
  )(NegativeSamples.apply _)
}
