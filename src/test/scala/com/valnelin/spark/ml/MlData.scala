package com.valnelin.spark.ml

import com.valnelin.spark.TestSpark
import com.valnelin.spark.ml.etl.{AddFeature, EncodingRootData}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, typedLit}

/** Small data made for the ML tests: 300 events of 60 accounts, each account of one use case. */
object MlData {
  // five classes, so that each class's balanced split also leaves test rows (split 2) among its negatives
  val mapping: Map[String, Double] =
    Map("started" -> 0.0, "answered" -> 1.0, "finished" -> 2.0, "abandoned" -> 3.0, "shared" -> 4.0)

  lazy val raw: DataFrame = {
    val spark = TestSpark.context.session
    import spark.implicits._
    val random = new scala.util.Random(7)
    (0 until 300).map { i =>
      val c = i % 5
      (i % 60, mapping.find(_._2 == c).get._1, "web", c * 2.0 + random.nextGaussian() * 0.5)
    }.toDF("account", "use_case", "source", "x1")
  }

  def encoder(useCases: Option[Map[String, Double]], balance: Boolean): EncodingRootData = new EncodingRootData()
    .setIdCol(0).setYCols(1).setXCols(List(2)).setUseCaseMapping(useCases).setYHatColAccountHistory("history")
    .setSplitThreshold(Some(0.7)).setBalanceSampling(balance).setBalanceSamplingMethod("minimum")

  /** Encoded with the mapping and balance sampling, then features x1 and history. */
  lazy val featured: DataFrame = {
    val encoded = encoder(Some(mapping), balance = true).transform(raw)
    new AddFeature().setVarsToFeature(List("x1", "history")).transform(encoded).cache()
  }

  /** The same events labelled by number, encoded without a mapping (class_0 to class_4) and balanced. */
  lazy val featuredByNumber: DataFrame = {
    val encoded = encoder(None, balance = true).setNumberOfClasses(mapping.size)
      .transform(raw.withColumn("use_case", typedLit(mapping).apply(col("use_case"))))
    new AddFeature().setVarsToFeature(List("x1", "history")).transform(encoded).cache()
  }
}
