/*
 * Downloads an S3 object to a local path through the AWS command line, making two passes: one with
 * the default credentials, then one with the given profile. Each pass lists the object, removes
 * any local file, copies it quietly and marks success only if the local file then exists. Both
 * passes share the copied flag, so the second pass overrides the first whenever its listing
 * succeeds.
 */
package com.valnelin.spark.model.utils

import better.files.File
import org.apache.log4j.Logger
import scala.util.{Failure, Success, Try}
import sys.process._

object ReadTxtFile {

  @transient lazy val log: Logger = Logger.getLogger(this.getClass.getName)

  def read(localFile: String, fileName: String, profile: String): Boolean = {

    log.warn(s"Reading $fileName")
    var copied = false

    // The !! call throws on a non-zero exit code, so Failure here means the listing failed or the
    // command could not run.
    Try(s"aws s3 ls s3://$fileName".!!) match {
      case Success(_) =>
        log.warn("Deleting locally existing file if exist")
        if (File(localFile).exists) {
          File(localFile).delete()
        } else {
          log.error(s"$localFile  do not exist")
        }
        log.error("Succesfully deleted old  localFile")

        Try(s"aws s3 cp s3://$fileName  $localFile --quiet".!!) match {
          case Success(_) =>
            // The file check, not the exit code alone, decides success.
            if (File(localFile).exists) {
              copied = true
              log.error(s"s3://$fileName  to $localFile successfully copied")
            } else {
              log.error(s"Couldn't copied s3://$fileName  to $localFile")
            }
          case Failure(_) => log.error(s"Couldn't copied s3://$fileName  to $localFile")
        }

      case Failure(_) => log.error(s"Failure copying s3://$fileName to $fileName , s3://$fileName do not exist ") // do not exists => Error
        Failure(new Error("Couldn't copy the file"))
    }
    // If this listing fails, the flag keeps the first pass's result, so a copy that worked with
    // the default credentials still returns true.
    Try(s"aws s3 ls s3://$fileName --profile $profile".!!) match {
      case Success(_) =>
        log.warn("Deleting locally existing file if exist")
        if (File(localFile).exists) {
          File(localFile).delete()
          // the first copy is gone: only this attempt's copy counts now
          copied = false
        } else {
          log.error(s"$localFile  do not exist")
        }
        log.error("Succesfully deleted old  localFile")

        Try(s"aws s3 cp s3://$fileName  $localFile --profile $profile --quiet".!!) match {
          case Success(_) =>
            if (File(localFile).exists) {
              copied = true
              log.error(s"s3://$fileName  to $localFile successfully copied")
            } else {
              log.error(s"Couldn't copied s3://$fileName  to $localFile")
            }
          case Failure(_) => log.error(s"Couldn't copied s3://$fileName  to $localFile")
        }

      case Failure(_) => log.error(s"Failure copying s3://$fileName to $fileName , s3://$fileName do not exist ") // do not exists => Error
        Failure(new Error("Couldn't copy the file"))

    }
    copied
  }
}
