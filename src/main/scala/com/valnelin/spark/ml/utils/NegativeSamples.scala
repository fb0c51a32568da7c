/*
 * Plain data records for per-model misclassification results, gathered under one date.
 */
package com.valnelin.spark.ml.utils

/**
 * date falls back to "Not Provided" when not given, and all is a var, so the list can be replaced
 * after construction.
 */
case class NegativeSamples(var all: List[NegativeSample] = Nil, date: String = "Not Provided")

case class NegativeSample(modelType: String, sampleClasses: List[NegativeSampleByClass], confusionMatrix: List[((String, String), (Int, Double))])

case class NegativeSampleByClass(
    originalClass: String,
    predictedClass: Array[String],
    recall: Double,
    precision: Double,
    f1_score: Double,
    samples: List[Int]
)
