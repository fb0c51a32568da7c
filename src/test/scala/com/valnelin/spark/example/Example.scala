/*
 * Runs a whole job end to end against local services. It writes 300 labelled events into the
 * PostgreSQL at localhost:5432 and reads them back through GetRedshiftData. It then encodes labels
 * and features, fits a grid-searched logistic regression and an ensemble over it, and writes the
 * decoded predictions as parquet. Last, it compares the ensemble's test stats with fixed
 * production stats and publishes the model folder. Each step feeds its DataFrame to the next, and
 * one session from SetSparkRedshiftContext serves all of them until it is stopped at the end.
 */
package com.valnelin.spark.example

import java.sql.DriverManager

import better.files.File
import com.valnelin.spark.ml.ensemble.EnsembleModel
import com.valnelin.spark.ml.etl.{AddFeature, EncodingRootData}
import com.valnelin.spark.ml.logistic_regression.TypeformLogisticRegression
import com.valnelin.spark.ml.utils.{PrepareDataToRedshift, PublishingTest}
import com.valnelin.spark.model.utils.{OneStat, Stats}
import com.valnelin.spark.model.{Publish, publishConfig}
import com.valnelin.spark.redshift.{GetRedshiftData, redshiftConfig}
import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import org.apache.spark.sql.SparkSession

/**
 * A caller's job, from Redshift to a published model, on the stand-ins: PostgreSQL for Redshift
 * (started by .ci/postgres) and stubs/ for S3. Run with: mvn -q test-compile exec:exec
 */
object Example {
  def say(what: String): Unit = println(s"example: $what")

  def main(args: Array[String]): Unit = {
    // 1. A local Spark session
    val sessionConf = new sessionConfig {
      // These two fields are declared here because sessionConfig leaves them abstract; the three
      // assignments after them select the dev stage, a new session rather than an existing one,
      // and no local source files.
      var executorMemory = "2g"
      var kryoClasses: Array[Class[_]] = Array()
      existingSession = false
      stage = "dev"
      listOfLocalSources = None
    }
    val context = SetSparkRedshiftContext(sessionConf)

    // 2. Some events in the warehouse, read back through GetRedshiftData
    val useCases = Map("started" -> 0.0, "answered" -> 1.0, "finished" -> 2.0, "abandoned" -> 3.0, "shared" -> 4.0)
    // A plain JDBC connection to the same database the Redshift config below reads, so the table
    // exists before GetRedshiftData asks for it; the DROP lets a rerun start from an empty table.
    val db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dwh", "valnelin", "valnelin")
    db.createStatement().execute("DROP TABLE IF EXISTS example_events")
    db.createStatement().execute("CREATE TABLE example_events (account integer, use_case text, source text, x1 double precision)")
    val insert = db.prepareStatement("INSERT INTO example_events VALUES (?, ?, ?, ?)")
    // Seed 1 makes the noise, and so the fitted model and the printed numbers, repeat from run to
    // run. Since 60 is a multiple of 5, account i % 60 always gets class i % 5, so each of the 60
    // accounts holds five events of one use case. x1 is twice the class plus noise, e.g. about 6.0
    // for class 3.
    val random = new scala.util.Random(1)
    for (i <- 0 until 300) {
      insert.setInt(1, i % 60); insert.setString(2, useCases.find(_._2 == i % 5).get._1)
      insert.setString(3, "web"); insert.setDouble(4, (i % 5) * 2.0 + random.nextGaussian() * 0.5)
      insert.addBatch()
    }
    insert.executeBatch()
    db.close()
    // Writes lines such as REDSHIFT_HOST="localhost", each ended by a comma, into a temporary
    // file; listOfLocalSources below hands this file to redshiftConfig, so the connection settings
    // are read from it.
    val credentials = File.newTemporaryFile().overwrite(List("USERNAME" -> "valnelin", "PASSWORD" -> "valnelin",
      "HOST" -> "localhost", "PORT" -> "5432", "DBNAME" -> "dwh", "REGION" -> "us-east-1")
      .map { case (k, v) => s"""REDSHIFT_$k="$v",""" }.mkString("\n"))
    val dwh = new redshiftConfig {
      var mainBucket = "example"
      var credentialsBucket = "example"
      var session: SparkSession = context.session
      var configSession: sessionConfig = sessionConf
      driverName = "org.postgresql.Driver"
      listOfLocalSources = Some(List(credentials.pathAsString))
    }
    // .data is an Option, and .get stops the job at once if the read produced nothing.
    val events = GetRedshiftData(dwh, sessionConf, table = Some("example_events")).data.get
    say(s"rows read from the warehouse: ${events.count()}")

    // 3. Labels, splits, history, then the features
    val encoded = new EncodingRootData().setIdCol(0).setYCols(1).setXCols(List(2)).setUseCaseMapping(Some(useCases))
      .setYHatColAccountHistory("history").setSplitThreshold(Some(0.7)).setBalanceSampling(true)
      .setBalanceSamplingMethod("minimum").transform(events)
    // Column 0 (account) is the id, column 1 (use_case) is the label mapped through useCases, and
    // column 2 (source) is the X column. Rows are split at threshold 0.7 and each class is
    // balanced by the minimum method, after which x1 and history become the features.
    val featured = new AddFeature().setVarsToFeature(List("x1", "history")).transform(encoded)

    // 4. A logistic regression picked by grid search, saved to S3, then the ensemble
    val lr = new TypeformLogisticRegression().setAwsProfile("data").setTmpModels("example-models/new/")
      .setTmpNegativeSamplesOneVsAll("example-models/negatives_ova.json")
      .setTmpNegativeSamplesMulticlass("example-models/negatives_multi.json").setIdCol("account")
      .setRangeForPenalty(List(0.0, 1.0)).setRangeForElasicNet(List(0.0)).setNumOfIter(20)
      .setUseCaseMapping(Some(useCases)).setRangeForStartingPoints(List(1))
    // The grid has two penalties, 0.0 and 1.0, with elastic net 0.0 and one starting point. fit
    // saves the chosen model under example-models/new/ and records the choice in lr.statsInfo,
    // which the next line reads.
    val predicted = lr.fit(featured).transform(featured)
    // Keeps only the entries of the optimal-model stat that start with lambda, e.g. "lambda ->
    // 0.0"; .get throws if the search recorded no such stat.
    say(s"chosen model: ${lr.statsInfo.elementsOfStats.find(_.name == "logisticRegression:optimal").get.value.filter(_.startsWith("lambda")).mkString}")
    say(s"model columns: ${predicted.columns.filter(_.endsWith("_model_label")).mkString(", ")}")
    // Weight "logistic_,1" gives each logistic column one vote. The ensemble writes into the same
    // example-models/new/ folder, so step 6 publishes it along with the logistic model.
    val ensemble = new EnsembleModel().setIdCol("account").setUseCaseMapping(Some(useCases))
      .setEnsembleModelWeights(List("logistic_,1")).setTmpModels("example-models/new/").setAwsProfile("data")
      .setTmpNegativeSamples("example-models/negatives_ensemble.json")
      .setTmpNegativeSamplesFilteredByNoPred("example-models/negatives_ensemble_filtered.json")
    val ensembled = ensemble.transform(predicted)
    ensembled.select("account", "use_case", "prediction").show(5, truncate = false)

    // 5. Predictions for Redshift
    PrepareDataToRedshift(context).saveForRedshift(ensembled, "predicted_use_case", List("account", "use_case"), 2,
      "example-output/predictions", Some(useCases))
    // Each account's prediction list becomes at most two rows, its class numbers turned into names
    // through useCases; reading the parquet back through s3a confirms the rows were written.
    val written = context.session.read.parquet("s3a://example-output/predictions")
    say(s"predictions written for Redshift: ${written.count()} rows, e.g. ${written.head(3).mkString(" ")}")

    // 6. Compare with the stats of the model in production, and publish when the new one is better
    val production = new Stats[Double]()
    // A production model whose weighted F1 is 0.5.
    production.elementsOfStats += OneStat("weighted_:f1", List(0.5))
    // With threshold "0.1", the bigger check passes only when the ensemble's weighted_:f1 beats
    // 0.5 by more than a tenth of it, i.e. exceeds 0.55, matching the values
    // PredictionsAndMetricsTest asserts.
    val (better, failed) = ensemble.getStatsTest.compare(production, Array("weighted_:f1"), Array("0.1"),
      PublishingTest.getFunctions(Array("bigger")).toArray)
    say(s"comparison with production: $better ${failed.mkString}")
    // comparedValue decides whether Publish swaps the folders; Some(false) leaves production
    // untouched, as ModelAndPublishTest shows.
    Publish(new publishConfig {
      var newModelLocation = "example-models/new"
      var actualModelLocation = "example-models/production"
      var archivedModelSuffix = "archived"
      var archivedFolder = "example-models/archive"
      comparedValue = better
    }).run()
    // The bucket example-models is the folder of that name under S3_STUB_ROOT, so the published
    // files are listed straight from disk and sorted for a stable print.
    val published = File(sys.env("S3_STUB_ROOT")) / "example-models" / "production"
    say(s"published at s3://example-models/production: ${published.list.map(_.name).toList.sorted.mkString(", ")}")
    context.session.stop()
  }
}
