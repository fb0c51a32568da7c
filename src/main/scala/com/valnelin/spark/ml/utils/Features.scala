/*
 * Writes a feature dataset to S3 as parquet, along with optional statistics objects, and picks
 * train or prediction destinations from the config's phase value. saveFeatures estimates the data
 * size in megabytes and derives a partition count from the configured megabytes per partition and
 * the executor count. It then hash-repartitions the data by the id column. For the chosen phase it
 * saves whichever stats are present, deletes the old features location, then persists and writes
 * the data, releasing the cache at the end. A missing dataset, config or context only logs an
 * error.
 */
package com.valnelin.spark.ml.utils

import com.valnelin.spark.model.utils.{DeleteRDD, Stats}
import com.valnelin.spark.session.SetSparkRedshiftContext
import com.typesafe.config.Config
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel
import org.apache.spark.util.SizeEstimator

object Features {
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  // With the level at WARN, the logg.info calls below emit nothing; only the partition warning and
  // the errors appear.
  logg.setLevel(Level.WARN)

  /**
   * Saves features to feature locations for training or prediction
   * @param dataset The input feature data set
   * @param conf configuration of the application
   * @param statsInfo Statistics on the training data ( calculated when splitting the data)
   * @param statsTest Statistics on the test data ( calculated when splitting the data)
   * @param sparkSessionVals spark session needed to get spark conf details like number of workers to calculate optimal
   *                         number of partitions
   */
  def saveFeatures(dataset: Option[Dataset[_]], conf: Option[Config])(
    statsInfo: Option[Stats[String]] = None,
    statsTest: Option[Stats[Double]] = None
  )(sparkSessionVals: Option[SetSparkRedshiftContext]): Unit = {
    (dataset, conf, sparkSessionVals) match {
      case (Some(d), Some(c), Some(contx)) =>
        // Falls back to 1 when spark.executor.instances is not set, for example under dynamic
        // allocation or local mode.
        val numberOfWorkers = contx.session.sparkContext.getConf.getInt("spark.executor.instances", 1)
        val mbPerPartition = c.getConfig("features").getInt("mbPerPartition")
        // SizeEstimator returns bytes of each row's values, summed where the rows are, and dividing
        // by 1e6 gives megabytes.
        val sizeOfSource = d.toDF().rdd.map(r => SizeEstimator.estimate(r.toSeq)).sum/1e6
        // Integer arithmetic runs left to right, so 2500.7 MB with 100 MB per partition and 4
        // workers gives 2500/100*4 = 100; any size below mbPerPartition gives 0.
        val optimalNumberOfPartions = sizeOfSource.toInt/mbPerPartition*numberOfWorkers
        logg.warn(s"Number of partitions : $sizeOfSource / $mbPerPartition * $numberOfWorkers = $optimalNumberOfPartions")
        val repartitioned = d.repartition(optimalNumberOfPartions+1,col(c.getConfig("features").getString("idCol")))
        val bucket = c.getConfig("s3").getString("defaultBucket")
        // Only "train" and "prediction" lead to a write; any other value just logs an error and
        // saves neither stats nor features.
        c.getConfig("phase").getString("phase") match {
          case "train" =>
            // The bucket and path strings are joined with no separator, so the config values must
            // already fit together.
            val location = bucket + c.getConfig("features").getString("saveLocationTrain")
            val locationStatsInfo = bucket + c.getConfig("features").getString("saveStatsInfoTrain")
            val locationStatsTest = bucket + c.getConfig("features").getString("saveStatsTestTrain")
            (statsInfo,statsTest) match {
              // Stats are written before the old features are deleted, so a failing stats save
              // leaves the previous features in place.
              case (Some(i), Some(t)) =>
                logg.info("Info and Test stats safe")
                i.save(locationStatsInfo, sparkSessionVals)
                t.save(locationStatsTest, sparkSessionVals)
                // The old output is cleared first because the parquet writer's default save mode
                // fails when the target path already exists.
                DeleteRDD.delete(location,contx.config.profile)
                // The write is the action that runs the size-independent repartition; the cache is
                // replicated twice, serialized, and spills to disk.
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (Some(i), None) =>
                logg.info("Info stats safe")
                i.save(locationStatsInfo, sparkSessionVals)
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (None, Some(t)) =>
                t.save(locationStatsTest, sparkSessionVals)
                logg.info("Test stats safe")
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (None, None) =>
                logg.info("No stats defined")
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
            }
          case "prediction" =>
            val location = bucket + c.getConfig("features").getString("saveLocationPrediction")
            val locationStatsInfo = bucket + c.getConfig("features").getString("saveStatsInfoPrediction")
            val locationStatsTest = bucket + c.getConfig("features").getString("saveStatsTestPrediction")
            (statsInfo,statsTest) match {
              case (Some(i), Some(t)) =>
                logg.info("Info and Test stats safe")
                i.save(locationStatsInfo, sparkSessionVals)
                t.save(locationStatsTest, sparkSessionVals)
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (Some(i), None) =>
                logg.info("Info stats safe")
                i.save(locationStatsInfo, sparkSessionVals)
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (None, Some(t)) =>
                t.save(locationStatsTest, sparkSessionVals)
                logg.info("Test stats safe")
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
              case (None, None) =>
                logg.info("No stats defined")
                DeleteRDD.delete(location,contx.config.profile)
                repartitioned.persist(StorageLevel.MEMORY_AND_DISK_SER_2).write.parquet(s"s3a://$location")
            }
          case _ =>
            logg.error(s"phase not in [train,prediction] . value given = ${c.getConfig("phase").getString("phase")}")
        }
        // Runs after every phase branch and frees the cached blocks; in the unknown-phase branch
        // nothing was persisted, so this does nothing there.
        repartitioned.unpersist()
      case _ =>
        // Only the first missing input in the order dataset, config, context is reported.
        if(dataset.isEmpty) logg.error("No Data")
        else if(conf.isEmpty) logg.error("No Config")
        else if(sparkSessionVals.isEmpty) logg.error("No Context")
    }
  }
}
