/*
 * Tests how Model finds its config and how Publish swaps model folders, both in bucket folders
 * under S3_STUB_ROOT and on local disk. Publish moves the actual model into
 * archivedFolder/archivedModelSuffix and the new one into actualModelLocation. The tests also
 * check the rollback when the copy fails and that nothing changes when comparedValue is
 * Some(false).
 */
package com.valnelin.spark.model

import better.files.File
import com.valnelin.spark.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ModelAndPublishTest {
  private val root = File(sys.env("S3_STUB_ROOT"))

  private class Conf(sources: List[String]) extends modelConfig {
    var profile = "data"
    var configBucket = "configs-bucket"
    listOfLocalSources = sources
  }

  @Test def configFileIsTheFirstLocalOneElseFetchedFromS3(): Unit = {
    val first = File.newTemporaryFile().overwrite("phase { phase = train }")
    val second = File.newTemporaryFile().overwrite("phase { phase = prediction }")
    // The missing path is skipped and the first existing file wins, so the prediction phase in the
    // second file is never read.
    val local = Model(new Conf(List("/no/such/model.conf", first.pathAsString, second.pathAsString))).configFile
    assertEquals("train", local.get.getString("phase.phase"))

    TestSpark.bucket("configs-bucket")
    (root / "configs-bucket" / "configs" / "model.conf").createIfNotExists(createParents = true)
      .overwrite("s3 { defaultBucket = from-s3 }")
    File("model.conf.tmp").delete(swallowIOExceptions = true)
    // With no local sources, the config is fetched from configs/model.conf in configBucket.
    assertEquals("from-s3", Model(new Conf(Nil)).configFile.get.getString("s3.defaultBucket"))
  }

  private class PublishTo(mode: String, base: String, compared: Option[Boolean]) extends publishConfig {
    s3orLocal = mode
    var newModelLocation = s"$base/new"
    var actualModelLocation = s"$base/actual"
    var archivedModelSuffix = "archived_at_20201022"
    var archivedFolder = s"$base/archive"
    comparedValue = compared
  }

  private def model(dir: File, text: String) =
    (dir / "model.txt").createIfNotExists(createParents = true).overwrite(text)

  @Test def publishArchivesTheActualModelAndPutsTheNewOneInItsPlace(): Unit = {
    val b = TestSpark.bucket("models")
    model(root / b / "actual", "old")
    model(root / b / "new", "new")
    // With Some(true), the old model ends up under archive/archived_at_20201022 and the new one
    // under actual.
    Publish(new PublishTo("s3", b, Some(true))).run()
    assertEquals("new", (root / b / "actual" / "model.txt").contentAsString)
    assertEquals("old", (root / b / "archive" / "archived_at_20201022" / "model.txt").contentAsString)

    val dir = File.newTemporaryDirectory()
    (dir / "archive").createDirectories()
    model(dir / "actual", "old")
    model(dir / "new", "new")
    // Local mode with comparedValue None also publishes, and it moves the new model rather than
    // copying it, so no new folder is left.
    Publish(new PublishTo("local", dir.pathAsString, None)).run()
    assertEquals("new", (dir / "actual" / "model.txt").contentAsString)
    assertEquals("old", (dir / "archive" / "archived_at_20201022" / "model.txt").contentAsString)
    assertFalse((dir / "new").exists)
  }

  @Test def aFailedCopyBringsTheArchiveBackAndAFailedTestPublishesNothing(): Unit = {
    val b = TestSpark.bucket("models")
    model(root / b / "actual", "old")
    // With no new folder the copy fails, so the archived model is moved back and the archive
    // folder is gone.
    Publish(new PublishTo("s3", b, Some(true))).run() // no new model to copy
    assertEquals("old", (root / b / "actual" / "model.txt").contentAsString)
    assertFalse((root / b / "archive" / "archived_at_20201022").exists)

    model(root / b / "new", "new")
    // Some(false) publishes nothing, so actual keeps the old model.
    Publish(new PublishTo("s3", b, Some(false))).run()
    assertEquals("old", (root / b / "actual" / "model.txt").contentAsString)
  }
}
