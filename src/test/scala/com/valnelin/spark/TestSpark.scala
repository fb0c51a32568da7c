package com.valnelin.spark

import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}
import play.api.libs.json.Json

/** The one Spark session of the test run, built as a caller builds it, and the other shared hosts. */
object TestSpark {
  class LocalSession(stageName: String = "dev") extends sessionConfig {
    var executorMemory: String = "2g"
    var kryoClasses: Array[Class[_]] = Array()
    existingSession = false
    stage = stageName
    listOfLocalSources = None
  }

  lazy val context: SetSparkRedshiftContext = SetSparkRedshiftContext(new LocalSession())

  /** A bucket of the S3 stand-in, emptied for the test that asks for it. */
  def bucket(name: String): String = {
    val dir = better.files.File(sys.env("S3_STUB_ROOT")) / name
    dir.delete(swallowIOExceptions = true)
    name
  }

  /** The PostgreSQL that .ci/postgres starts, standing in for Redshift. */
  val dwh: Map[String, String] = Map("username" -> "valnelin", "password" -> "valnelin", "host" -> "localhost",
    "port" -> "5432", "dbname" -> "dwh", "region" -> "us-east-1")

  val awsCred: Map[String, String] =
    Map("AWS_ACCESS_KEY_ID" -> "AKIDTEST", "AWS_SECRET_ACCESS_KEY" -> "secret", "AWS_SESSION_TOKEN" -> "token")

  /** The Secrets Manager stand-in, holding the dwh credentials under "dwh-secret". */
  lazy val secrets: Unit = stubs.SecretsManagerStub.start(Map("dwh-secret" -> Json.stringify(Json.toJson(dwh))))

  /** Runs body with these environment variables set (None unsets one), then restores them. */
  def withEnv[T](vars: (String, Option[String])*)(body: => T): T = {
    val env = System.getenv()
    val field = env.getClass.getDeclaredField("m")
    field.setAccessible(true)
    val writable = field.get(env).asInstanceOf[java.util.Map[String, String]]
    val before = vars.map { case (k, _) => k -> Option(writable.get(k)) }
    def put(kv: Seq[(String, Option[String])]): Unit =
      kv.foreach { case (k, v) => v.fold(writable.remove(k))(writable.put(k, _)) }
    put(vars)
    try body finally put(before)
  }
}
