/*
 * Publishes a newly built model by putting it in place of the current one, either on S3 through
 * the AWS CLI or on the local filesystem, and keeps the replaced model under the archive folder
 * plus suffix. run decides from the test outcome in the config: a passed test or no test at all
 * goes on to publish, while a failed test only logs. The S3 route archives the current model first
 * and copies the new one in only when archiving reports success, then moves the archive back if
 * the copy fails. The local route clears the archive target, moves the current model to the
 * archive, then moves the new model to the current location, and restores from the archive when
 * the new model is not found there. Every step reads its paths from the same config, so the
 * archive path is built the same way in each method.
 */
package com.valnelin.spark.model

import scala.util.{Failure, Success, Try}
import better.files.File
import org.apache.log4j.Logger

import sys.process._

class Publish(config: publishConfig) {
  /**
   * Being transient, the logger is left out of Java serialization, and being lazy it is rebuilt on
   * first use after the instance is deserialized.
   */
  @transient lazy val logg: Logger = Logger.getLogger(getClass.getName)
  def run(): Unit = {
    // Only Some(true) and None reach a publish; Some(false) leaves every model untouched. For
    // example, an s3orLocal of " Local " trims and lowercases to "local" and takes the local
    // route, while "hdfs" hits the default case and only logs an error.
    config.comparedValue match {
      case Some(true) =>
        config.s3orLocal.trim.toLowerCase match {
          case "s3" => savingTheModelToS3()
          case "local" => savingTheModelToLocal()
          case _ => logg.error(s"Wrong option in config.s3orLocal , you pass ${config.s3orLocal} not found in allowed values [s3,local]")
        }
      case Some(false) => logg.error("Test were unsuccessful, check test output file and publish manually if required")
      case None => {
        // This branch runs the same dispatch as Some(true), so skipping tests publishes without
        // any check.
        logg.warn("No tests were requested, saving the new model")
        config.s3orLocal.trim.toLowerCase match {
        case "s3" => savingTheModelToS3()
        case "local" => savingTheModelToLocal()
        case _ => logg.error(s"Wrong option in config.s3orLocal , you pass ${config.s3orLocal} not found in allowed values [s3,local]")
        }
      }
    }
  }

  // Tries the AWS CLI with the configured profile first, then without one; the last attempt that lists its source decides the result.
  private def archiveActualModelS3(): Boolean = {
    var succesFull = false
    logg.warn(s"Archive actual model -> Trying with profile : ${config.profile}")
    // The !! call throws when the command exits non-zero, so Try turns a failing CLI call into
    // Failure. A failed listing is read as meaning there is no current model.
    Try(s"aws s3 ls s3://${config.actualModelLocation}/ --profile ${config.profile}".!!) match {
      case Success(_) => {
        Try(s"aws s3 mv s3://${config.actualModelLocation}/ s3://${config.archivedFolder}/${config.archivedModelSuffix}/ --recursive --quiet --profile ${config.profile}".!!) match {
          case Success(_) => {
            logg.warn(s"Archive actual model ->  Success with profile : ${config.profile}")
           succesFull = true
          }
          case Failure(e) => {
            logg.warn(s"Archive actual model ->  Failure  with profile : ${config.profile} , ,  ${e.getMessage}")
            logg.error(s"${config.actualModelLocation} COULDN'T BE ARCHIVE AS ${config.archivedFolder}/${config.archivedModelSuffix}")
           succesFull = false
          }
        }
      }
      // A current model that cannot be listed counts as success, because there is nothing to
      // archive, so a first publish can still go ahead.
      case Failure(e) => {
        logg.warn(s"Archive actual model ->  Failure  with profile : ${config.profile} , ${e.getMessage}")
        logg.warn(s"${config.actualModelLocation} DO NOT EXIST")
           succesFull =true
      }
    }

    // This runs even when the profile attempt already succeeded; a move it makes overwrites the
    // earlier flag, a failed listing keeps it.
    logg.warn(s"Trying with No profile")
    Try(s"aws s3 ls s3://${config.actualModelLocation}/".!!)  match {
      case Success(_) => {
        Try(s"aws s3 mv s3://${config.actualModelLocation}/ s3://${config.archivedFolder}/${config.archivedModelSuffix}/ --recursive --quiet".!!) match {
          case Success(_) => {
            logg.warn(s"Archive actual model ->  Success  with No profile")
           succesFull = true
          }
          case Failure(e) => {
            logg.warn(s"Archive actual model ->  Failure  with No profile : ${e.getMessage}")
            logg.error(s"${config.actualModelLocation} COULDN'T BE ARCHIVE AS ${config.archivedFolder}/${config.archivedModelSuffix}")
           succesFull = false
          }
        }
      }
      // A failed listing here keeps the profile result. For example, a profile move that succeeded
      // returns true, while a profile move that failed returns false.
      case Failure(e) => {
        logg.warn(s"Archive actual model ->  Failure  with No profile : ${e.getMessage}")
        logg.warn(s"${config.actualModelLocation} DO NOT EXIST")
      }
    }
    return succesFull
  }

  /**
   * Copies rather than moves, so the new model stays at its source. Unlike archiving, a missing
   * source means failure. As in archiving, the attempt without a profile runs last and decides the
   * result when it finds the new model.
   */
  private def tempToActualS3(): Boolean = {
    var succesFull = false
    logg.warn(s"tmp to  actual model -> Trying with profile : ${config.profile}")
    Try(s"aws s3 ls s3://${config.newModelLocation}/ --profile ${config.profile}".!!) match {
      case Success(_) => {
        Try(s"aws s3 cp s3://${config.newModelLocation}/ s3://${config.actualModelLocation}/ --recursive --quiet  --profile ${config.profile}".!!) match {
          case Success(_) => {
            logg.warn(s"tmp to  actual model Success Trying with profile : ${config.profile}")
           succesFull = true
          }
          case Failure(e) => {
            logg.warn(s"tmp to  actual model Failure Trying with profile : ${config.profile} , ${e.getMessage}")
            logg.error(s"${config.newModelLocation} COULDN'T BE COPIED TO ${config.actualModelLocation}/")
           succesFull = false
          }
        }
      }
      // This false is only provisional: a successful copy without a profile below still turns it
      // true.
      case Failure(e) => {
        logg.warn(s"tmp to  actual model Failure Trying with profile : ${config.profile} , ${e.getMessage}")
        logg.warn(s"${config.newModelLocation} DO NOT EXIST")
           succesFull = false
      }
    }
    logg.warn(s"Archive actual model -> With No profile")
    Try(s"aws s3 ls s3://${config.newModelLocation}/".!!) match {
      case Success(_) => {
        Try(s"aws s3 cp s3://${config.newModelLocation}/ s3://${config.actualModelLocation}/ --recursive --quiet".!!) match {
          case Success(_) => {
            logg.warn(s"tmp to  actual model Success Trying with No profile ")
            succesFull = true
          }
          case Failure(e) => {
            logg.warn(s"tmp to  actual model Failure Trying with No profile : ${e.getMessage}")
            logg.error(s"${config.newModelLocation} COULDN'T BE COPIED TO ${config.actualModelLocation}/")
           succesFull = false
          }
        }
      }
      case Failure(e) => {
        logg.warn(s"tmp to  actual model Failure Trying with No profile : ${e.getMessage}")
        logg.warn(s"${config.newModelLocation} DO NOT EXIST")
      }
    }
    return   succesFull
  }
  /**
   * Moves the archived model back over the current location, first with the profile and then
   * without it. There is no listing beforehand, so the second move alone decides the result: if
   * the profile move succeeds and the plain move fails, false is returned.
   */
  private def rollbackS3():Boolean={
    var succesFull = false

    logg.warn(s"trying to roll back  archived  model -> Trying with profile : ${config.profile}")
    Try(s"aws s3 mv s3://${config.archivedFolder}/${config.archivedModelSuffix}/ s3://${config.actualModelLocation}/ --quiet --recursive  --profile ${config.profile}".!!) match {
      case Success(_) => {
        logg.warn(s"trying to roll back  archived  model Success Trying with profile : ${config.profile}")
        succesFull = true
      }
      case Failure(e) => {
        logg.warn(s"trying to roll back  archived  model Failure Trying with profile : ${config.profile} , ${e.getMessage}")
        logg.error(s"${config.archivedFolder}/${config.archivedModelSuffix}/  COULDN'T BE COPIED TO ${config.actualModelLocation}/")
        succesFull = false
      }
    }
    logg.warn(s"trying to roll back  archived  model -> Trying with No profile ")
    Try(s"aws s3 mv s3://${config.archivedFolder}/${config.archivedModelSuffix}/ s3://${config.actualModelLocation}/ --recursive  --quiet ".!!) match {
      case Success(_) => {
        logg.warn(s"trying to roll back  archived  model Success Trying with No profile ")
        succesFull = true
      }
      case Failure(e) => {
        logg.warn(s"trying to roll back  archived  model Failure Trying with No profile , ${e.getMessage}")
        logg.error(s"${config.archivedFolder}/${config.archivedModelSuffix}/  COULDN'T BE COPIED TO ${config.actualModelLocation}/")
        succesFull = false
      }
    }
    return    succesFull
  }
  /**
   * The order matters. The current model is moved away before the new one is copied in, so after a
   * failed copy the current location would be left empty without the rollback.
   */
  private def savingTheModelToS3(): Unit = {
    if(archiveActualModelS3()){
      if(tempToActualS3()){
        logg.warn("Model correctly published !!!!")
      }else{
        logg.warn("Actual  correctly archived (If existed ) , but new model couldn´ be published  !!!!")
        rollbackS3()
        logg.warn("Rolling back the archived model. !!!!")
      }
    } else{
      // When archiving reports false, the copy step is skipped.
      logg.warn("Actual  Model couldn't be archived , process of publishing stop !!!")
    }


  }

  /**
   * Each step is judged by checking whether a path exists afterwards, not by return values. The
   * paths are used as given, relative to the working directory unless they are absolute.
   */
  private def savingTheModelToLocal(): Unit = {
    // delete returns the same File, so exists tells whether anything is still at the archive
    // target. IO errors are swallowed, so an absent target passes, but one that could not be
    // removed halts publishing before anything moves.
    if (!File(s"${config.archivedFolder}/${config.archivedModelSuffix}").delete(swallowIOExceptions = true).exists) {
      // The archive target was just cleared, so the overwrite flag matters only if something
      // appeared there in between.
      File(s"${config.actualModelLocation}").moveTo(File(s"${config.archivedFolder}/${config.archivedModelSuffix}"), overwrite = true)
      if (File(s"${config.archivedFolder}/${config.archivedModelSuffix}").exists) {
          logg.warn(s"Model ${config.actualModelLocation} archived as ${config.archivedFolder}/${config.archivedModelSuffix}")
          // This runs only once the archive is confirmed, so the current location has already been
          // moved into the archive before the new model replaces it.
          File(s"${config.newModelLocation}").moveTo(File(s"${config.actualModelLocation}"), overwrite = true)
          if (File(s"${config.actualModelLocation}").exists) {
            logg.warn(s"Model ${config.newModelLocation} published as ${config.actualModelLocation}")
            // After the move the source path should be gone; the delete and the check below report
            // anything left there.
            File(s"${config.newModelLocation}/").delete(swallowIOExceptions = true)
            if (!File(s"${config.newModelLocation}/").exists) {
              logg.warn(s"Model ${config.newModelLocation}/ deleted")
            } else {
              logg.error(s"Couldn't delete  ${config.newModelLocation} do it manually")
            }
          }
          else {
            logg.error(s"${config.actualModelLocation} do not exist , something went wrong , bringing the archived model back")
            // The archive is moved back without overwrite, which depends on the current location
            // being absent, as was just checked.
            File(s"${config.archivedFolder}/${config.archivedModelSuffix}").moveTo(File(s"${config.actualModelLocation}"))
            if (File(s"${config.actualModelLocation}").exists) {
              // The archive is removed only after the restore is confirmed, so a failed restore
              // still keeps the archived model.
              File(s"${config.archivedFolder}/${config.archivedModelSuffix}").delete(swallowIOExceptions = true)
              logg.error(s"Could'n publish automatically , please do it manually")
              logg.error(s"The actual model remains the same as before the process")
            } else {
              logg.error("SOMETHING TERRIBLY WRONG HAPPEN WE ARE WITHOUT ACTUAL MODEL , PLEASE MANUALLY PUBLISH")
            }
          }
        } else
          {
            logg.error("COULDN'T ARCHIVE THE ACTUAL MODEL , PUBLISHING PROCESS HALTED")
          }
    }else {
        logg.error("Couldn't delete file with the same name as the archiving model should have , publishing halted.")
      }

  }

}

object  Publish {
  /**
   * The factory lets callers write Publish(config).run() without new.
   */
  def apply(config: publishConfig): Publish = new Publish(config)

}
