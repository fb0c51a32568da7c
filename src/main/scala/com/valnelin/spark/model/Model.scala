/*
 * Builds an optional Typesafe Config when a Model is constructed. It uses the first existing file
 * among the configured local paths, or else copies configs/model.conf from the configured S3
 * bucket with the aws CLI into model.conf.tmp in the working directory. Every failure path logs a
 * warning and leaves the result as None.
 */
package com.valnelin.spark.model

class Model(conf: modelConfig) {

  /**
   * Transient and lazy so the logger is not serialized with the instance and is recreated on first
   * use after deserialization.
   */
  @transient lazy val logger = org.apache.log4j.Logger.getLogger(getClass.getName)

  private val currentDirectory = new java.io.File(".").getCanonicalPath

  /**
   * Extracting the credentials
   * @return the optional value of the configuration
   */
  private def extractCredentials(credentialFile:String):Option[com.typesafe.config.Config] = {
    // A missing path yields None, letting the caller move on to the next candidate.
    val fExist = new java.io.File(credentialFile).exists
    if(fExist){
      Some(com.typesafe.config.ConfigFactory.parseFile(new java.io.File(s"${credentialFile}")))
    }else
    {
      None
    }
  }

  /**
   * Getting the credentials from S3 or local
   */

  val configFile:Option[com.typesafe.config.Config] = {
    var confFile:Option[com.typesafe.config.Config] = None

    if (conf.listOfLocalSources.isEmpty){
      import scala.util.{Success, Failure, Try}
      import sys.process._
      import better.files._

      //deleting the previous model.conf.tmp
      val file: File = File(s"$currentDirectory/model.conf.tmp")
      // delete returns the file itself, so the following exists check is what shows whether a
      // stale copy survived; if it did, no download happens and the result stays None.
      val deleted = file.delete(swallowIOExceptions = true)
      if (deleted.exists()) {
        logger.warn(s"Couldn't delete$currentDirectory/model.conf.tmp")
      } else {
        logger.warn(s"aws s3 cp s3://${conf.configBucket}/configs/model.conf $currentDirectory/model.conf.tmp")
        // !! throws on a nonzero exit status, so Try turns a failed copy into Failure, which
        // triggers the retry with the named profile.
        Try(Seq("aws", "s3", "cp", s"s3://${conf.configBucket}/configs/model.conf", s"$currentDirectory/model.conf.tmp").!!) match {
          case Success(value) => confFile = Some(com.typesafe.config.ConfigFactory.parseFile(new java.io.File(s"$currentDirectory/model.conf.tmp")))
          case Failure(e) => {
            logger.warn(s"aws s3 cp s3://${conf.configBucket}/configs/model.conf $currentDirectory/model.conf.tmp --profile ${conf.profile}")
            logger.warn(s"${e.getMessage}")
            Try(Seq("aws", "s3", "cp", s"s3://${conf.configBucket}/configs/model.conf", s"$currentDirectory/model.conf.tmp", "--profile", s"${conf.profile}").!!) match {
              case Success(value) => confFile = Some(com.typesafe.config.ConfigFactory.parseFile(new java.io.File(s"$currentDirectory/model.conf.tmp")))
              case Failure(e) => logger.warn(s"${e.getMessage}")
            }
          }
        }
      }

    }else if(conf.listOfLocalSources.nonEmpty) {
      logger.warn("Trying to get the credentials from local source")
      val possibleCred = conf.listOfLocalSources.map(pos => extractCredentials(s"$pos"))
      // All listed paths are checked and parsed eagerly, but the first defined one in list order
      // wins; for List("a.conf", "b.conf") with only b.conf present, the result is b.conf's
      // config.
      if (possibleCred.map(_.isDefined).filter(x => x).nonEmpty){
        confFile = possibleCred.filter(_.isDefined).head
      }else{
        //deleting the previous model.conf.tmp if exists
        scala.util.Try(better.files.File(s"$currentDirectory/model.conf.tmp").delete())
        import sys.process._
        logger.warn(s"aws s3 cp s3://${conf.configBucket}/configs/model.conf $currentDirectory/model.conf.tmp")
        // No listed local file exists, so the copy from S3 runs without a profile; a failed copy leaves None.
        if (scala.util.Try(Seq("aws", "s3", "cp", s"s3://${conf.configBucket}/configs/model.conf", s"$currentDirectory/model.conf.tmp").!!).isSuccess)
          confFile = Some(com.typesafe.config.ConfigFactory.parseFile(new java.io.File(s"$currentDirectory/model.conf.tmp")))
      }
    }
    confFile
  }

} //end of the class

object Model {
  def apply(conf: modelConfig): Model = new Model(conf)
}
