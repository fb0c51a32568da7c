/*
 * Checks that SetSparkRedshiftContext returns the running test session for each stage and creates
 * a local temporary folder unless it attaches to an existing session. It also checks that AWS keys
 * from the environment or from a listed profiles file land in the shared Hadoop configuration. The
 * assertions read the configuration left by the latest call, so the order of calls matters.
 */
package com.valnelin.spark.session

import better.files.File
import com.valnelin.spark.TestSpark
import com.valnelin.spark.TestSpark.{LocalSession, withEnv}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SetSparkRedshiftContextTest {

  @Test def localSessionForEveryStageOrTheRunningOne(): Unit = {
    val running = TestSpark.context.session
    for (stage <- List("dev", "prod", "staging")) {
      val conf = new LocalSession(stage)
      assertSame(running, SetSparkRedshiftContext(conf).session)
      assertTrue(conf.tmpStorageWhenLocal.exists(File(_).isDirectory), stage)
    }
    val attach = new LocalSession()
    attach.existingSession = true
    assertSame(running, SetSparkRedshiftContext(attach).session)
    // Attaching to the existing session sets no local temporary folder.
    assertEquals(None, attach.tmpStorageWhenLocal)
  }

  @Test def credentialsFromTheEnvironmentOrTheProfilesFileReachHadoop(): Unit = {
    val hadoop = TestSpark.context.session.sparkContext.hadoopConfiguration
    withEnv("AWS_ACCESS_KEY_ID" -> Some("env-key"), "AWS_SECRET_ACCESS_KEY" -> Some("env-secret"),
      "AWS_SESSION_TOKEN" -> None) {
      SetSparkRedshiftContext(new LocalSession())
    }
    assertEquals("env-key", hadoop.get("fs.s3a.access.key"))
    assertEquals("env-secret", hadoop.get("fs.s3.awsSecretAccessKey"))

    // the listed profiles files: one with long-term keys only, then one with a session token
    val keys = "[data]\naws_access_key_id = file-key\naws_secret_access_key = file-secret\n"
    // The file without a token runs first, so the token and the temporary-credentials provider
    // checked after the loop come from the second file.
    for (token <- List(None, Some("file-token"))) {
      val profiles = File.newTemporaryFile().overwrite(keys + token.map(t => s"aws_session_token = $t\n").getOrElse(""))
      val conf = new LocalSession()
      conf.listOfLocalSources = Some(List("/no/such/credentials", profiles.pathAsString))
      SetSparkRedshiftContext(conf)
      assertEquals(token, conf.awsSecretToken)
      assertEquals("file-key", hadoop.get("fs.s3a.access.key"))
    }
    assertEquals("file-token", hadoop.get("fs.s3a.session.token"))
    assertEquals("org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider", hadoop.get("fs.s3a.aws.credentials.provider"))

    // no listed file has the profile: the environment's keys
    val conf = new LocalSession()
    // Only an [other] profile is listed, so the keys are expected to come from the environment.
    conf.listOfLocalSources = Some(List(File.newTemporaryFile().overwrite(keys.replace("[data]", "[other]")).pathAsString))
    withEnv("AWS_ACCESS_KEY_ID" -> Some("env-key"), "AWS_SECRET_ACCESS_KEY" -> Some("env-secret"), "AWS_SESSION_TOKEN" -> None) {
      SetSparkRedshiftContext(conf)
    }
    assertEquals("env-key", hadoop.get("fs.s3a.access.key"))
  }
}
