/*
 * Tests the feature pipeline on MlData's events. EncodingRootData turns a use-case column into
 * labels, one-hot vectors, per-class columns, splits and an account history, and AddFeature packs
 * chosen columns into one features array. Features.saveFeatures then writes the result by phase.
 * Several tests read MlData.featured, built once and cached for the run, while the others encode
 * raw again with changed settings. Files go to bucket folders under S3_STUB_ROOT, which
 * TestSpark.bucket empties before use.
 */
package com.valnelin.spark.ml.etl

import com.typesafe.config.ConfigValueFactory
import com.valnelin.spark.TestSpark
import com.valnelin.spark.ml.MlData
import com.valnelin.spark.ml.MlData.{encoder, mapping, raw}
import com.valnelin.spark.ml.utils.Features
import com.valnelin.spark.model.{Model, modelConfig}
import com.valnelin.spark.model.utils.{OneStat, Stats}
import org.apache.spark.sql.functions.col
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class EncodingAndFeaturesTest {
  private val root = better.files.File(sys.env("S3_STUB_ROOT"))

  @Test def encodesLabelsSplitsClassesAndHistory(): Unit = {
    val out = MlData.featured
    for (c <- List("label", "split", "split_balanced", "multiClassEncode", "history", "original_classes",
      "started", "started_split_balanced", "finished", "finished_split_balanced")) assertTrue(out.columns.contains(c), c)
    // In a finished row, label 2.0 is its mapped number and multiClassEncode is one-hot at index
    // 2; its own class column finished is 1.0, while started is 0.0.
    val row = out.filter(col("use_case") === "finished").select("label", "multiClassEncode", "finished", "started", "history").head
    assertEquals(2.0, row.getDouble(0))
    assertEquals(Seq(0.0, 0.0, 1.0, 0.0, 0.0), row.getSeq[Double](1))
    assertEquals((1.0, 0.0), (row.getDouble(2), row.getDouble(3)))
    // every account holds five events of one use case: the other four, normalised
    assertEquals(Seq(0.0, 0.0, 1.0, 0.0, 0.0), row.getSeq[Double](4))
    // All three split values occur among the 300 rows.
    assertEquals(Set(0, 1, 2), out.select("split").distinct().collect().map(_.getInt(0)).toSet)
    // each class's balanced split puts some of its positives in test (2)
    assertTrue(mapping.keys.map(c => out.filter(col(c) === 1.0 && col(s"${c}_split_balanced") === 2).count()).sum > 0)
  }

  @Test def anUnknownUseCaseIsKeptWithNoClass(): Unit = {
    val spark = TestSpark.context.session
    import spark.implicits._
    // An event of account 61 with a use case missing from the mapping is kept, not dropped: it
    // gets label -1.0 and an all-zero one-hot, and the count becomes 300 + 1 = 301.
    val out = encoder(Some(mapping), balance = false).transform(raw.union(Seq((61, "unknown", "web", 0.0)).toDF()))
    val row = out.filter(col("account") === 61).select("label", "multiClassEncode").head
    assertEquals(-1.0, row.getDouble(0))
    assertEquals(Seq(0.0, 0.0, 0.0, 0.0, 0.0), row.getSeq[Double](1))
    assertEquals(301, out.count())
  }

  @Test def encodesWithoutAMappingAndWithoutBalanceSampling(): Unit = {
    // Labels come from x1 cast to int, which truncates toward zero: x1 = -0.4 or 0.9 gives "0",
    // and 1.7 gives "1". Only those two labels are kept and then cast to double, giving two
    // numeric classes.
    val labelled = raw.withColumn("use_case", col("x1").cast("int").cast("string")).filter(col("use_case").isin("0", "1"))
      .withColumn("use_case", col("use_case").cast("double"))
    for (balance <- List(false, true)) {
      // With balance sampling on or off, class_0, class_1 and history always appear. The
      // balanced-split columns appear only when balance is on, there is no class_2 with two
      // classes, and no row is lost.
      val e = encoder(None, balance).setNumberOfClasses(2).setBalanceSamplingMethod("percent")
      val out = e.transform(labelled)
      assertTrue(Set("class_0", "class_1", "history").subsetOf(out.columns.toSet))
      assertEquals(balance, out.columns.contains("class_1_split_balanced"))
      assertEquals(balance, out.columns.contains("split_balanced"))
      assertFalse(out.columns.contains("class_2"))
      assertEquals(labelled.count(), out.count())
    }
  }

  @Test def transformSchemaChecksTheColumnTypes(): Unit = {
    val e = encoder(Some(mapping), balance = true)
    // Dropping the four raw columns leaves the names transformSchema adds: first the shared
    // columns, then each class and its balanced split in turn, starting with abandoned, 14 names
    // in all.
    val added = e.transformSchema(raw.schema).fieldNames.toList.drop(raw.schema.size)
    assertEquals(List("label", "split", "history", "multiClassEncode", "abandoned", "abandoned_split_balanced"), added.take(6))
    assertEquals(14, added.size)
    assertTrue(e.getStatsInfo.elementsOfStats.exists(s => s.name == "multiclass_variable" && s.value == List("use_case")))
    // Column 1, the string use_case, is refused as an id, and column 3, the double x1, is refused
    // as an X column, while account and source pass.
    assertThrows(classOf[Exception], () => e.setIdCol(1).transformSchema(raw.schema))
    assertThrows(classOf[Exception], () => e.setIdCol(0).setXCols(List(3)).transformSchema(raw.schema))
  }

  @Test def featuresAppendDoublesAndArraysFillNullsAndSkipOtherTypes(): Unit = {
    val spark = TestSpark.context.session
    import spark.implicits._
    val none: Option[Array[Double]] = None
    // Row 1 gives d and then the two values of a: [1.0, 1.0, 2.0]. In row 2 the null d and the
    // null a become zeros of the same width. The string s adds nothing, and neither does n, which
    // is null in every row.
    val in = Seq((Some(1.0), Some(Array(1.0, 2.0)), "a", none), (None, None, "b", none)).toDF("d", "a", "s", "n")
    val feature = new AddFeature().setVarsToFeature(List("d", "a", "s", "n"))
    val out = feature.transform(in)
    assertEquals(List(Seq(1.0, 1.0, 2.0), Seq(0.0, 0.0, 0.0)), out.select("features").collect().map(_.getSeq[Double](0)).toList)
    // The features stat lists every given name in reverse order, s and n included even though they
    // add no values.
    assertEquals(List(List("n", "s", "a", "d")), feature.getStatsInfo.elementsOfStats.filter(_.name == "features").map(_.value).toList)
  }

  @Test def centeringInTrainIsReusedInPrediction(): Unit = {
    val spark = TestSpark.context.session
    import spark.implicits._
    val loc = s"${TestSpark.bucket("centered")}/params"
    // Train stores the mean and standard deviation at loc, and prediction reads them back, so the
    // single value 7 becomes (7 - 3) / 2 = 2 rather than being centred on itself. Results are
    // rounded to six decimals to absorb floating-point noise.
    def centered(phase: String, values: Seq[Double]) = new AddFeature().setVarsToFeature(List("x")).setCenteredFeature(true)
      .setPhase(phase).setCenteredFeatureLoc(loc).transform(values.toDF("x")).select("features").collect()
      .map(r => math.rint(r.getSeq[Double](0).head * 1e6) / 1e6).toList
    // mean 3 and standard deviation 2 in train, and the same constants in prediction
    assertEquals(List(-1.0, 1.0), centered("train", Seq(1.0, 5.0)))
    assertEquals(List(2.0), centered("prediction", Seq(7.0)))
  }

  @Test def featuresAreSavedForTrainAndPrediction(): Unit = {
    TestSpark.bucket("features-bucket")
    // The config is read from the local model.conf resource.
    val conf = Model(new modelConfig {
      var profile = "data"
      var configBucket = "configs"
      listOfLocalSources = List("src/main/resources/model.conf")
    }).configFile.get
    val info = new Stats[String]()
    info.elementsOfStats += OneStat("rows", List("300"))
    val data = MlData.featured.select("account", "label", "features")
    // 300 small rows fit in one partition of 1 MB
    val onePartition = conf.withValue("features.mbPerPartition", ConfigValueFactory.fromAnyRef(1))
    // The first call saves in the train phase, with stats info and 1 MB partitions. The second
    // switches phase.phase to prediction and passes no info, so no prediction stats folder may
    // appear.
    Features.saveFeatures(Some(data), Some(onePartition))(Some(info))(Some(TestSpark.context))
    Features.saveFeatures(Some(data), Some(conf.withValue("phase.phase", ConfigValueFactory.fromAnyRef("prediction"))))()(Some(TestSpark.context))

    val spark = TestSpark.context.session
    assertEquals(300, spark.read.parquet("s3a://features-bucket/features/train/data").count())
    // A single parquet file shows that the partition setting took effect.
    assertEquals(1, (root / "features-bucket" / "features" / "train" / "data").list.count(_.name.endsWith(".parquet")))
    assertEquals(300, spark.read.parquet("s3a://features-bucket/features/prediction/data").count())
    // The stats saved under stats/train/info must load back equal to info.
    assertEquals(info.elementsOfStats.toList,
      new Stats[String]().load("features-bucket/stats/train/info", Some(spark)).get.elementsOfStats.toList)
    assertFalse((root / "features-bucket" / "stats" / "prediction").exists)
  }
}
