/*
 * Builds or attaches to a SparkSession, finds AWS credentials, and writes them into the session's
 * Hadoop configuration for S3 access. Construction runs top to bottom. First the session is
 * created according to the stage in sessionConfig. Then each listed profiles file is searched for
 * the named profile, with environment variables as the fallback, and the chosen key, secret and
 * token are stored back into config. Only after those fields are set does the final match read
 * them and set the s3a, s3n and s3 properties, so the sessionConfig instance acts as mutable state
 * shared across these steps.
 */
package com.valnelin.spark.session

import com.amazonaws.auth.profile.ProfilesConfigFile
import org.apache.spark.sql.SparkSession
import org.apache.log4j.{Level, Logger}
import org.apache.spark.SparkConf
import org.sparkproject.guava.io.Files

import scala.util.{Failure, Success, Try}

/**
 * All work happens in the constructor, so creating an instance changes the Spark session, the root
 * log level and the config passed in.
 */
class SetSparkRedshiftContext(val config : sessionConfig) {

  import scala.collection.JavaConversions._

  /**
   * Transient and lazy so the logger is not serialized with an instance and is rebuilt on first
   * use.
   */
  @transient lazy val logger =  Logger.getLogger(getClass)

  val session: SparkSession = {
    // With existingSession set, getOrCreate returns the current session or builds one with default
    // settings; no temp folder is made and tmpStorageWhenLocal is left as it was.
    if (config.existingSession) {
      logger.warn(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN ATTACHING TO THE EXISTING")
      SparkSession.builder().getOrCreate()
    }
    else {
      config.stage match {
        case "dev" => {
          logger.warn(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN CREATING A LOCAL ONE")
          // In dev the temp folder serves as Spark scratch space, the Hive warehouse and
          // java.io.tmpdir for driver and executors, keeping all local writes under one directory.
          val tmpFolder = Files.createTempDir().getPath
          config.tmpStorageWhenLocal = Some(tmpFolder)
          logger.warn(s"Debugging mode , redshift will write locally to ${tmpFolder} ")

          val conf = new SparkConf()
            .setMaster("local[*]")
            .set("spark.executor.memory", config.executorMemory)
            .setAppName("default")
            .set("spark.files.overwrite", "true")
            .set("spark.driver.memory", config.executorMemory)
            .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
            .set("spark.kryo.registrationRequired", config.forceRegisterClasses)
            .set("spark.local.dir", tmpFolder)
            .set("spark.hadoop.hive.metastore.warehouse.dir", tmpFolder)
            .set("spark.executor.extraJavaOptions", s"-Djava.io.tmpdir=$tmpFolder")
            .set("spark.driver.extraJavaOptions", s"-Djava.io.tmpdir=$tmpFolder")

          // Registration matters when forceRegisterClasses is true, because Kryo then refuses to
          // serialize any class not in kryoClasses.
          conf.registerKryoClasses(config.kryoClasses)

          SparkSession
            .builder()
            .config(conf).getOrCreate()
        }
        // Runs locally with the same memory and Kryo settings as dev but without the four
        // temp-folder settings; a temp folder is still created and stored in tmpStorageWhenLocal.
        case "prod" =>  {
          logger.warn(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN CREATING A LOCAL ONE")

          val tmpFolder = Files.createTempDir().getPath
          config.tmpStorageWhenLocal = Some(tmpFolder)
          logger.warn(s"Debugging mode , redshift will write locally to ${tmpFolder} ")

          val conf = new SparkConf()
            .setMaster("local[*]")
            .set("spark.executor.memory", config.executorMemory)
            .setAppName("default")
            .set("spark.files.overwrite", "true")
            .set("spark.driver.memory", config.executorMemory)
            .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
            .set("spark.kryo.registrationRequired", config.forceRegisterClasses)

          conf.registerKryoClasses(config.kryoClasses)

          SparkSession
            .builder()
            .config(conf).getOrCreate()
        }
        // Any other stage value builds the same configuration as prod.
        case other => {
          logger.warn(s"IS THERE AN EXISTING SESSION : ${SparkSession.getDefaultSession} , THEN CREATING A LOCAL ONE . Option stage misspell , it must be [prod,dev] , prod used a s default , no tmp local")
          val tmpFolder = Files.createTempDir().getPath
          config.tmpStorageWhenLocal = Some(tmpFolder)

          logger.warn(s"Debugging mode , redshift will write locally to ${tmpFolder} ")

          val conf = new SparkConf()
            .setMaster("local[*]")
            .set("spark.executor.memory", config.executorMemory)
            .setAppName("default")
            .set("spark.files.overwrite", "true")
            .set("spark.driver.memory", config.executorMemory)
            .set("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
            .set("spark.kryo.registrationRequired", config.forceRegisterClasses)

          conf.registerKryoClasses(config.kryoClasses)

          SparkSession
            .builder()
            .config(conf).getOrCreate()
        }
      }
    }
  }

    logger.warn(s"Trying to find aws credentials locally in ${config.listOfLocalSources.mkString(" -- ")} using  ${config.profile}")

    // None gives None, and so does a list where no entry has the profile, so that the
    // environment-variable fallback below runs.
    private def getCredentials(possibleSources: Option[List[String]],profile: String) : Option[Map[String, String]] = possibleSources match {
      case Some(list) => {
        var found : List[(String, String)] = List()

        for(possibleLoc <- list) {
          // A leading tilde is replaced by the user's home directory; a file that is missing or
          // fails to parse lands in Failure and is logged and skipped.
          Try(new ProfilesConfigFile(possibleLoc.replaceFirst("^~", sys.props("user.home")))) match  {
            case Success(fconf) => {
              val availableProfiles = fconf
                .getAllBasicProfiles
                .keySet()
                .toList

              if (availableProfiles.contains(profile)) {
                val cred = fconf.getAllBasicProfiles.toMap
                // Pairs are prepended, so when two files both hold the profile the earlier file's
                // pairs end up last in the list and win in toMap; for example, files A then B give
                // A's key and secret, while a token that only B has is kept.
                found = ("AWS_ACCESS_KEY_ID", cred(profile).getAwsAccessIdKey) :: found
                found = ("AWS_SECRET_ACCESS_KEY", cred(profile).getAwsSecretAccessKey) :: found
                // The token may be null in the profile, so it is added only when present.
                Option(cred(profile).getAwsSessionToken).foreach(t => found = ("AWS_SESSION_TOKEN", t) :: found)

                // config.cred is overwritten after each matching file and holds everything found
                // so far.
                config.cred = Some(found.toMap)
              }
              else logger.warn(s"file ${possibleLoc}  do not have ${profile} ")
            }
            case Failure(e) => logger.warn(s"file ${possibleLoc}  could be empty  :  ${e.getMessage}")
          }
        }
        Some(found.toMap).filter(_.nonEmpty)
      }
      case None => None
    }

  private val awsLocalCredentials =  getCredentials(config.listOfLocalSources,config.profile)

  // Local file credentials take priority; environment variables are read only when no file yielded
  // the profile, and then each of the three values is looked up on its own.
  awsLocalCredentials match {
    case Some(r) => {
      config.awsKey = r.get("AWS_ACCESS_KEY_ID")
      config.awsSecretKey = r.get("AWS_SECRET_ACCESS_KEY")
      config.awsSecretToken = r.get("AWS_SESSION_TOKEN")
    }
    case None => {
      logger.info("AWS NOT FOUND IN LOCAL FILE , TRYING ENVIRONMENT VARIABLES : ")

      config.awsKey = sys.env.get("AWS_ACCESS_KEY_ID")
      config.awsSecretKey = sys.env.get("AWS_SECRET_ACCESS_KEY")
      config.awsSecretToken = sys.env.get("AWS_SESSION_TOKEN")
    }
  }

  // let's reduce the spark output
  private val rootLogger = Logger.getRootLogger

  // Affects only output from here on, so the session creation above logs at the earlier level.
  rootLogger.setLevel(Level.WARN)

  // Set AWS credentials for the s3a, s3n and s3 clients.
  (config.awsKey, config.awsSecretKey, config.awsSecretToken) match  {
    // With a session token, s3a is pointed at the temporary-credentials provider, which needs all
    // three values.
    case (Some(k),Some(s),Some(t)) => {
      logger.warn("Couldn't get the key , secet key and token")

      // s3a
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.session.token", t)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.aws.credentials.provider", "org.apache.hadoop.fs.s3a.TemporaryAWSCredentialsProvider")
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.experimental.fadvise", "random")

      // s3n
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.aws.credentials.provider", "org.apache.hadoop.fs.s3n.TemporaryAWSCredentialsProvider")
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.session.token", t)

      // s3
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.aws.credentials.provider", "org.apache.hadoop.fs.s3.TemporaryAWSCredentialsProvider")
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.session.token", t)

    }
    // Without a token only the static key and secret are set and no provider class is named.
    case (Some(k),Some(s),None) => {
      logger.warn("Couldn't get the token , depending om your set up migh not be able to get data from s3")

      // s3a
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.access.key", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.secret.key", s)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3a.experimental.fadvise", "random")

      // s3n
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3n.awsSecretAccessKey", s)

      // s3
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsAccessKeyId", k)
      session.sqlContext.sparkContext.hadoopConfiguration.set("fs.s3.awsSecretAccessKey", s)
    }
    // Any other combination, such as a key without a secret or a token without a key, sets no
    // Hadoop properties.
    case _ => logger.warn("NO CREDENTIALS FOR AWS S3 HAVE GIVEN! , you might not be able to get resources from s3")
  }
}

object SetSparkRedshiftContext {

  /**
   * Same as calling the constructor, with all its side effects.
   */
  def apply(config : sessionConfig)  = new SetSparkRedshiftContext(config)

}
