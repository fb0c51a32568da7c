/*
 * Deletes an S3 path by running the AWS CLI twice, first with default credentials and then with
 * the given profile. Each pass lists the path, runs a recursive and a plain remove whose outcomes
 * are ignored, then lists again; a second listing that succeeds yields Failure. The profile pass's
 * result is returned, and the default pass's result only when the profile listing fails.
 */
package com.valnelin.spark.model.utils

import scala.util.{Failure, Success, Try}

object DeleteRDD {
  /**
   * Being transient and lazy, the logger is not serialized and is rebuilt on first use.
   */
  @transient lazy val log = org.apache.log4j.Logger.getLogger(getClass.getName)

  import sys.process._

  def delete(fileName: String, profile: String): Try[String] = {
    log.warn("Deleting " + fileName)
    val withoutProfile = Try {
      // `!!` throws on a nonzero exit, so an absent or unreadable path lands in Failure.
      s"aws s3 ls s3://$fileName".!!
    } match {
      case Success(s) =>
        // The recursive remove covers a prefix and the plain one a single object.
        Try {
          s"aws s3 rm s3://$fileName --recursive --quiet".!!
        }
        Try {
          s"aws s3 rm s3://$fileName  --quiet".!!
        }
        // the listing must fail once the object is gone
        Try {
          s"aws s3 ls s3://$fileName".!!
        } match {
          case Success(s) => log.error("Something went wrong and couldn't delete the file " + fileName)
            Failure(new Error("Couldn't get the file deleted"))
          case Failure(f) => {
            log.warn("File  " + fileName + " Deleted")
            Success("Deleted")
          }
        }
      case Failure(f) => {
        log.warn("File  " + fileName + " do not exist , nothing to delete")
        Success("Deleted")
      }
    }
    // If the default pass already deleted the path, this listing fails and that pass's
    // Success("Deleted") is returned.
    Try {
      s"aws s3 ls s3://$fileName --profile $profile".!!
    } match {
      case Success(s) =>
        Try {
          s"aws s3 rm s3://$fileName --recursive --quiet --profile $profile".!!
        }
        Try {
          s"aws s3 rm s3://$fileName --quiet --profile $profile".!!
        }

        Try {
          s"aws s3 ls s3://$fileName --profile $profile".!!
        } match {
          case Success(s) => log.error("Something went wrong and couldn't delete the file " + fileName)
            Failure(new Error("Couldn't get the file deleted"))
          case Failure(f) => {
            log.warn("File  " + fileName + " Deleted")
            Success("Deleted")
          }
        }
      // Nothing listed under the profile: the attempt with the default credentials decides.
      case Failure(f) => {
        log.warn("File  " + fileName + " do not exist , nothing to delete")
        withoutProfile
      }
    }

  }


}
