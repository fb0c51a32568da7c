/*
 * Reads a small events table through GetRedshiftData from a local PostgreSQL database. Credentials
 * come from a local credentials file, from REDSHIFT_ environment variables or from a Secrets
 * Manager secret. Each config is a Dwh, a redshiftConfig subclass tied to the shared test Spark
 * session. GetRedshiftData is expected to give no data when it has neither a query nor a table, or
 * when no credentials are found.
 */
package com.valnelin.spark.redshift

import java.sql.DriverManager

import better.files.File
import com.valnelin.spark.TestSpark
import com.valnelin.spark.TestSpark.{dwh, withEnv}
import com.valnelin.spark.model.utils.AwsSecrets
import com.valnelin.spark.session.sessionConfig
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test, TestInstance}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GetRedshiftDataTest {

  @BeforeAll def table(): Unit = {
    val db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dwh", dwh("username"), dwh("password"))
    try {
      db.createStatement().execute("CREATE TABLE IF NOT EXISTS events (id integer, use_case text)")
      // Clearing before inserting keeps the table at exactly three rows, two of them answered, on
      // every run, which the counts below expect.
      db.createStatement().execute("DELETE FROM events")
      val insert = db.prepareStatement("INSERT INTO events VALUES (?, ?)")
      List(1 -> "started", 2 -> "answered", 3 -> "answered").foreach { case (id, useCase) =>
        insert.setInt(1, id); insert.setString(2, useCase); insert.executeUpdate()
      }
    } finally db.close()
  }

  private class Dwh(files: Option[List[String]], secret: Option[String] = None) extends redshiftConfig {
    var mainBucket = "main"
    var credentialsBucket = "credentials"
    var session: SparkSession = TestSpark.context.session
    var configSession: sessionConfig = TestSpark.context.config
    driverName = "org.postgresql.Driver"
    listOfLocalSources = files
    secretDwh = secret
    cred = Some(TestSpark.awsCred)
  }

  /**
   * Unsets all six REDSHIFT_ variables, so only files or the secret can supply credentials.
   */
  private val noEnv = Seq("USERNAME", "PASSWORD", "HOST", "PORT", "DBNAME", "REGION").map(k => s"REDSHIFT_$k" -> None)

  @Test def readsByQueryAndByTableWithCredentialsFromAFile(): Unit = {
    // a password holding "=" for this test
    val db = DriverManager.getConnection("jdbc:postgresql://localhost:5432/dwh", dwh("username"), dwh("password"))
    val pg = db.unwrap(classOf[org.postgresql.PGConnection])
    // The finally below restores the configured password, or the other tests and later runs could
    // no longer log in.
    pg.alterUserPassword(dwh("username"), "val=nelin".toCharArray, null)
    try readsWithPassword("val=nelin")
    finally { pg.alterUserPassword(dwh("username"), dwh("password").toCharArray, null); db.close() }
  }

  private def readsWithPassword(password: String): Unit = {
    val file = File.newTemporaryFile().overwrite(
      s"""redshift_credentials{
         |REDSHIFT_USERNAME="${dwh("username")}",
         |REDSHIFT_PASSWORD="$password",
         |REDSHIFT_HOST="localhost",
         |REDSHIFT_PORT="5432",
         |REDSHIFT_DBNAME="dwh",
         |REDSHIFT_REGION="us-east-1",
         |}""".stripMargin)
    // The first listed file does not exist, so the reader is expected to move on to the second.
    val conf = new Dwh(Some(List("/no/such/file", file.pathAsString)))
    val byQuery = GetRedshiftData(conf, conf.configSession, query = Some("SELECT id FROM events WHERE use_case = 'answered'")).data
    assertEquals(List(2, 3), byQuery.get.collect().map(_.getInt(0)).sorted.toList)
    assertEquals(3, GetRedshiftData(conf, conf.configSession, table = Some("events")).data.get.count())
    assertEquals(None, GetRedshiftData(conf, conf.configSession).data)
  }

  @Test def credentialsFromTheEnvironmentThenTheSecretElseNoData(): Unit = {
    // Turns dwh keys such as username into names such as REDSHIFT_USERNAME.
    val env = dwh.map { case (k, v) => s"REDSHIFT_${k.toUpperCase}" -> Some(v) }.toSeq
    withEnv(env: _*) {
      assertEquals(3, GetRedshiftData(new Dwh(None), TestSpark.context.config, table = Some("events")).data.get.count())
    }
    TestSpark.secrets
    withEnv(noEnv: _*) {
      val fromSecret = new Dwh(Some(List("/no/such/file")), Some("dwh-secret"))
      assertEquals(3, GetRedshiftData(fromSecret, fromSecret.configSession, table = Some("events")).data.get.count())
      // With no files, no environment and no secret, there is no data.
      assertEquals(None, GetRedshiftData(new Dwh(None), TestSpark.context.config, table = Some("events")).data)
    }
  }

  @Test def aSecretIsReadByKeyAndAnUnknownOneIsNone(): Unit = {
    TestSpark.secrets
    // The secret value comes back with its JSON quotes kept.
    assertEquals(Some("\"localhost\""), AwsSecrets(Some("dwh-secret"), Some(TestSpark.awsCred), "us-east-1").getSecret("host"))
    assertEquals(None, AwsSecrets(Some("no-such-secret"), Some(TestSpark.awsCred), "us-east-1").getSecret("host"))
  }
}
