/*
 * Round-trips one text file through a test bucket: WriteTxtFile uploads a local temporary file to
 * a key, ReadTxtFile downloads it into a second file, and DeleteRDD removes the key.
 */
package com.valnelin.spark.model.utils

import better.files.File
import com.valnelin.spark.TestSpark
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.util.{Failure, Success}

class S3FilesTest {

  @Test def fileGoesToS3ComesBackAndIsDeleted(): Unit = {
    val b = TestSpark.bucket("files")
    val local = File.newTemporaryFile().overwrite("hello s3")
    assertEquals(Success("copied"), WriteTxtFile.write(local.pathAsString, s"$b/dir/note.txt", "p"))

    val back = File.newTemporaryFile()
    assertTrue(ReadTxtFile.read(back.pathAsString, s"$b/dir/note.txt", "p"))
    assertEquals("hello s3", back.contentAsString)

    assertEquals(Success("Deleted"), DeleteRDD.delete(s"$b/dir/note.txt", "p"))
    // Once the key is deleted, the same read is expected to return false rather than throw.
    assertFalse(ReadTxtFile.read(back.pathAsString, s"$b/dir/note.txt", "p"))
  }
}
