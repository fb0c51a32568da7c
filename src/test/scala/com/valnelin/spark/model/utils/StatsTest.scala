/*
 * Checks Stats persistence and its comparison gate. Persistence is exercised three ways: as local
 * CSV, as CSV under a bucket through the Spark context, and as object files loaded back with a
 * session. The compare tests pass check functions from PublishingTest and one threshold string per
 * field, and get back an optional verdict with a list of failure messages.
 */
package com.valnelin.spark.model.utils

import better.files.File
import com.valnelin.spark.TestSpark
import com.valnelin.spark.ml.utils.PublishingTest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class StatsTest {

  /**
   * Builds a Stats whose entries each hold one value; repeated names are kept, which the ambiguity
   * test relies on.
   */
  private def stats(entries: (String, Double)*): Stats[Double] = {
    val s = new Stats[Double]()
    entries.foreach { case (n, v) => s.elementsOfStats += OneStat(n, List(v)) }
    s
  }

  @Test def statsAreSavedAndReadBackLocallyAndOnS3(): Unit = {
    val s = stats("f1" -> 0.8, "records" -> 100.0)
    val local = File.newTemporaryFile()
    s.saveAsCsv(local.pathAsString)
    // Read locally, each line is expected to start with the stat name and a comma, unlike the
    // lines read back from the bucket below.
    assertEquals(List("f1, - f1 ->  0.8 .", "records, - records ->  100.0 ."), s.readAsCsv(local.pathAsString))

    val b = TestSpark.bucket("stats")
    val c = Some(TestSpark.context)
    s.saveAsCsv(s"$b/text", c)
    assertEquals(List(" - f1 ->  0.8 .", " - records ->  100.0 ."), s.readAsCsv(s"$b/text", c))

    s.save(s"$b/objects", c)
    s.save(s"$b/objects", c) // an existing object file is replaced
    val loaded = new Stats[Double]().load(s"$b/objects", Some(TestSpark.context.session)).get
    assertEquals(s.elementsOfStats.toList, loaded.elementsOfStats.toList)
    // Without a session, load is expected to give None even though the objects exist.
    assertEquals(None, new Stats[Double]().load(s"$b/objects"))
  }

  @Test def compareGatesOnTheChecks(): Unit = {
    val current = stats("weighted_f1" -> 0.80, "records_count" -> 100.0)
    val checks = PublishingTest.getFunctions(Array("bigger", "range")).toArray
    val fields = Array("weighted_f1", "records_count")

    assertEquals((Some(true), Nil), stats("weighted_f1" -> 0.90, "records_count" -> 105.0)
      .compare(current, fields, Array("0.1", "0.1"), checks))

    // With threshold 0.1, a weighted_f1 of 0.85 is only 0.05 above the current 0.80, and the gate
    // is expected to fail with one message, whereas 0.90 passed.
    val (failed, why) = stats("weighted_f1" -> 0.85, "records_count" -> 105.0)
      .compare(current, fields, Array("0.1", "0.1"), checks)
    assertEquals(Some(false), failed)
    assertEquals(List("Field: weighted_f1. Message: compared value is false\n"), why)

    assertEquals(None, current.compare(current, Array(), Array(), Array())._1)
  }

  @Test def compareReportsMissingAmbiguousAndMismatchedFields(): Unit = {
    val current = stats("weighted_f1" -> 0.8)
    val twice = stats("weighted_f1" -> 0.8, "weighted_f1" -> 0.9)
    val range = PublishingTest.getFunctions(Array("range")).toArray

    val (missing, whyMissing) = current.compare(stats("records" -> 1.0), Array("weighted_f1"), Array("0.1"), range)
    assertEquals(Some(false), missing)
    assertTrue(whyMissing.head.contains("is not found in comparable Stats object"))

    val (ambiguous, whyAmbiguous) = twice.compare(current, Array("weighted_f1"), Array("0.1"), range)
    assertEquals(Some(false), ambiguous)
    assertTrue(whyAmbiguous.head.contains("is ambiguous in current Stats objects"))

    val (lengths, whyLengths) = current.compare(current, Array("weighted_f1"), Array("0.1", "0.2"), range)
    assertEquals(Some(false), lengths)
    assertTrue(whyLengths.head.contains("thresholdLength: 2"))
  }
}
