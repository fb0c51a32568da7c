/*
 * Holds mutable Redshift connection settings for a Spark job: defaults for the temporary S3 path,
 * region, driver, source format and profile, optional cluster values, and abstract buckets and
 * sessions that a mixing class supplies.
 */
package com.valnelin.spark.redshift

import com.valnelin.spark.session.sessionConfig
import org.apache.spark.sql.SparkSession

trait redshiftConfig {

  var secretDwh: Option[String] = None

  var tempRedshift: String = "s3a://example-redshift-temp"

  /**
   * Abstract, like the next three fields, so every concrete class mixing this in must define it.
   */
  var mainBucket: String

  var credentialsBucket: String

  var session: SparkSession

  var configSession: sessionConfig

  var region: String = "us-east-1"

  var cred: Option[Map[String, String]] = None

  var listOfLocalSources: Option[List[String]] = None

  var format: String = "com.databricks.spark.redshift"

  var profile: String = "data"

  var databaseCluster: Option[String] = None

  var databasePort: Option[String] = None

  var dataBaseName: Option[String] = None

  var driverName: String = "com.amazon.redshift.jdbc42.Driver"

  var connexionType: String = "postgresql"

  /**
   * Evaluated once when the trait initialises, so later assignments to databaseCluster,
   * databasePort, dataBaseName or connexionType leave this URL unchanged.
   */
  var urlToString: String = s"jdbc:${connexionType}://${databaseCluster.getOrElse("")}:${databasePort.getOrElse("")}/${dataBaseName.getOrElse("")}"

}
