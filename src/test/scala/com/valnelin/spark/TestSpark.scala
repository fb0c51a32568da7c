package com.valnelin.spark

import com.valnelin.spark.session.{SetSparkRedshiftContext, sessionConfig}

/** The one Spark session of the test run, built as a caller builds it. */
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
}
