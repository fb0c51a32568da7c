/*
 * Uploads a local file to an S3 key through the aws command-line tool, replacing any object
 * already at that key. The method removes an existing object via DeleteRDD.delete, then copies and
 * confirms the copy with a second listing, since the copy's own result is ignored. The whole
 * sequence runs first with default credentials and is repeated with the named profile when that
 * yields a Failure.
 */
package com.valnelin.spark.model.utils

import scala.sys.process._
import org.apache.log4j.Logger
import scala.util.{Try,Success,Failure}

object WriteTxtFile {
  @transient lazy val log = Logger.getLogger(this.getClass.getName)

  // "aws s3 ls" fails when the object does not exist, so its Try tells whether the file is there
  def write(localFile:String,fileName: String,profile:String): Try[String] = {

      log.warn(s"Writting $fileName")
      // `!!` returns the command's stdout and throws when the exit code is nonzero; that exception
      // is what turns each listing into a Failure.
      val withoutProfile = Try {
        s"aws s3 ls s3://${fileName}" !!
      } match {
        case Success(found) => {
          // DeleteRDD.delete receives the profile even in this default-credentials pass; whether
          // it worked is judged only by the listing that follows.
          DeleteRDD.delete(fileName,profile)
          Try{s"aws s3 ls s3://${fileName}" !!} match {
            case Success(found) => {log.error(s"Something went wrong and couldn't delete the file ${fileName}"); Failure(new Error("Couldn't get the file deleted"))  }
            case Failure(notFound) => {
              log.warn(s"File  $fileName Deleted")
              // The Try around the copy is discarded, so the next listing alone decides the
              // result: a key that is present after the copy yields Success("copied").
              Try{s"aws s3 cp $localFile s3://$fileName --quiet" !!}
              Try{s"aws s3 ls s3://${fileName}" !!} match {
                case Success(found) => {
                  log.error(s"Succesfully copied ${fileName} to s3://${fileName}")
                  Success("copied")
                }
                case Failure(notFound) => {log.error(s"Failure copying ${fileName} to s3://${fileName}") ; Failure(new Error("Couldn't copy the file"))}
              }
            }
          }

        }
        case Failure(notFound) => {
          log.warn(s"File  ${fileName} do not exist , nothing to delete")
          Try{s"aws s3 cp $localFile s3://${fileName} --quiet" !!}
          Try{s"aws s3 ls s3://${fileName}" !!} match {
            case Success(found) => {log.error(s"Succesfully copied ${fileName} to s3://${fileName}"); Success("copied") }
            case Failure(notFound) => {log.error(s"Failure copying ${fileName} to s3://${fileName}") ; Failure(new Error("Couldn't copy the file")) }
          }
        }
      }

    // Only when the pass above failed, the same pass runs with the profile. Each branch ends in
    // Success("copied") or in a Failure carrying an Error.
    withoutProfile orElse (Try{s"aws s3 ls s3://${fileName} --profile $profile" !!} match {
      // When the key is found under the profile, it goes through the same delete, recheck, copy
      // and verify steps as the first pass.
      case Success(found) => {
        DeleteRDD.delete(fileName,profile)
        Try{s"aws s3 ls s3://${fileName} --profile $profile" !!} match {
          case Success(found) => {log.error(s"Something went wrong and couldn't delete the file ${fileName}"); Failure(new Error("Couldn't get the file deleted"))  }
          case Failure(notFound) => {
            log.warn(s"File  $fileName Deleted")
            Try{s"aws s3 cp $localFile s3://$fileName --quiet --profile $profile" !!}
            Try{s"aws s3 ls s3://${fileName} --profile $profile" !!} match {
              case Success(found) => {log.error(s"Succesfully copied ${fileName} to s3://${fileName}"); Success("copied")}
              case Failure(notFound) => {log.error(s"Failure copying ${fileName} to s3://${fileName}") ; Failure(new Error("Couldn't copy the file"))}
            }
          }
        }

      }
      case Failure(notFound) => {
        log.warn(s"File  ${fileName} do not exist , nothing to delete")
        // With the key absent under the profile, nothing is deleted; the copy runs directly and is
        // verified by the listing below.
        Try{s"aws s3 cp $localFile s3://${fileName} --quiet --profile $profile" !!}
        Try{s"aws s3 ls s3://${fileName} --profile $profile" !!} match {
          case Success(found) => {log.error(s"Succesfully copied ${fileName} to s3://${fileName}"); Success("copied")  }
          case Failure(notFound) => {log.error(s"Failure copying ${fileName} to s3://${fileName}") ; Failure(new Error("Couldn't copy the file"))}
        }
      }
    })
  }
}
