/*
 * Loads one Redshift query result or table into a Spark DataFrame as soon as a GetRedshiftData is
 * constructed, and stores it in the public `data` field. Construction first resolves credentials
 * by trying each local file, then six environment variables, then an AWS secret. It then picks a
 * read path from `conf.configSession.tmpStorageWhenLocal`: the `conf.format` source reader built
 * by `createdTunnedConexion`, or plain Spark JDBC when a temp storage value is set. Construction
 * runs all of this, so callers only read `data`, which stays None on any handled failure.
 */
package com.valnelin.spark.redshift

import com.valnelin.spark.model.utils.AwsSecrets
import com.valnelin.spark.session.sessionConfig
import org.apache.log4j.Logger
import org.apache.spark.sql._
import java.util.Properties
import scala.io.Source

/**
 * Exactly one of `query` or `table` should be Some. Both Some, or both None, leaves `data` as
 * None.
 */
class GetRedshiftData(val conf: redshiftConfig,
                      query:Option[String] = None,
                      table: Option[String] = None)  {

  @transient lazy val logger: Logger = Logger.getLogger(this.getClass)

  private val currentDirectory = new java.io.File(".").getCanonicalPath

  //If local files is provided we will try to ready from them if not will received from  enviroment variable
  // or from aws secret manager

  var data: Option[DataFrame] = None

  /**
   * The host, port and dbname defaults come from `conf`, but every instance built in this class
   * sets all six fields explicitly. So host, port and dbname are always Some, and the later `.get`
   * calls on them find a value.
   */
  case class RedshiftCredentials(
                                  username: String
                                  , password: String
                                  , host: Option[String] = conf.databaseCluster
                                  , port: Option[String] = conf.databasePort
                                  , dbname: Option[String] = conf.dataBaseName
                                  , region: String = "us-east-1"
                                )

  /* *
    Try to extract the credentials from a properties file.
    If the file does not exist no credentials are returned.
    If no file is given we get them from enviromental variables, and if they are not set there from the aws secret.
   */
  private def extractCredentials(credentialFileOption:Option[String] ): Option[RedshiftCredentials] = {
    logger.warn(s"Trying to read credentials form file :$credentialFileOption")
    credentialFileOption match {
      case Some(credentialFile) =>
        //1Option get info from file
        val fExist = new java.io.File(credentialFile).exists
        if(fExist) {
          logger.warn("File exist , reading the information ... ")
          val source = Source.fromFile(credentialFile)
          // `getLines` is lazy, so `toList` must run before `finally` closes the source. The
          // source is closed even when reading throws.
          val redshiftCred = try source.getLines().toList finally source.close()
          // Each key must appear on some line, or indexing the empty filter result throws. The
          // text after the first "=" is kept, its last character is dropped and double quotes are
          // removed. For example, REDSHIFT_HOST="h1", gives "h1" and then h1.
          val redshiftUserName = redshiftCred.filter(_.contains("REDSHIFT_USERNAME"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          val redshiftUserPassword = redshiftCred.filter(_.contains("REDSHIFT_PASSWORD"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          val redshiftHost = redshiftCred.filter(_.contains("REDSHIFT_HOST"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          val redshiftPort = redshiftCred.filter(_.contains("REDSHIFT_PORT"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          val redshiftDbname = redshiftCred.filter(_.contains("REDSHIFT_DBNAME"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          // The region parsed here is later passed as the `extracopyoptions` option of the source
          // reader.
          val redshiftRegion = redshiftCred.filter(_.contains("REDSHIFT_REGION"))(0).split("=", 2)(1).reverse.tail.reverse.replace("\"", "")
          logger.warn(s"Credentials retrieved for : $redshiftUserName - $redshiftRegion")

          Some(RedshiftCredentials(
            username = redshiftUserName
            , password = redshiftUserPassword
            , Some(redshiftHost)
            , Some(redshiftPort)
            , Some(redshiftDbname)
            , redshiftRegion)
          )
        } else {
          // A missing file yields None here without trying environment variables. The caller falls
          // back to those only after every listed file has failed.
          None
        }

      case None =>
        //2Option from getting enviroment variables
        (sys.env.get("REDSHIFT_USERNAME"),
          sys.env.get("REDSHIFT_PASSWORD"),
          sys.env.get("REDSHIFT_HOST"),
          sys.env.get("REDSHIFT_PORT"),
          sys.env.get("REDSHIFT_DBNAME"),
          sys.env.get("REDSHIFT_REGION")
        )match {
          // All six variables must be set. If even one is missing, the whole lookup moves on to
          // the AWS secret.
          case (Some(user), Some(pass),Some(host),Some(port),Some(db), Some(reg)) =>
            Some(RedshiftCredentials(user,pass,Some(host),Some(port),Some(db), reg))
          case _ =>
            logger.warn("COULDN'T RETRIEVE FROM  ENV VARIABLES  TRYING SECRET")
            //3-Option from getting from AWS Secret
            val secretsObject =AwsSecrets(
              conf.secretDwh
              ,conf.cred
              ,conf.region
            )

            // `getSecret` returns an Option for each key, and the match below needs all six to be
            // Some.
            val userSecret = secretsObject.getSecret("username")
            val passSecret = secretsObject.getSecret("password")
            val hostSecret = secretsObject.getSecret("host")
            val portSecret = secretsObject.getSecret("port")
            val dbSecret = secretsObject.getSecret("dbname")
            val regionSecret = secretsObject.getSecret("region")

            (userSecret,passSecret,hostSecret,portSecret,dbSecret,regionSecret) match {
              case ( Some(user),Some(pass) ,Some(host),Some(port),Some(db),Some(reg) ) =>
                Some(RedshiftCredentials(user,pass,Some(host),Some(port),Some(db), reg))
              // After all three sources fail, usage hints are logged and None is returned. The
              // constructor then logs an error and leaves `data` empty.
              case _ =>
                logger.warn("COULDN'T RETRIEVE CREDENTIALS FROM FILE -> ENV VARIABLES -> SECRET")
                logger.warn("Please provide local file with credentials as : ")
                logger.warn("  redshift_credentials{ ")
                logger.warn("REDSHIFT_USERNAME='username'")
                logger.warn("REDSHIFT_PASSWORD='password")
                logger.warn("REDSHIFT_HOST='host'" )
                logger.warn("REDSHIFT_PORT='port")
                logger.warn("REDSHIFT_DBNAME='dbname'")
                logger.warn("REDSHIFT_REGION='region'")
                logger.warn("}")
                logger.warn("Or the prefered method set up the following enviroment variables :")
                logger.warn("REDSHIFT_USERNAME='username'")
                logger.warn("REDSHIFT_PASSWORD='password")
                logger.warn("REDSHIFT_HOST='host'" )
                logger.warn("REDSHIFT_PORT='port")
                logger.warn("REDSHIFT_DBNAME='dbname'")
                logger.warn("REDSHIFT_REGION='region'")
                logger.warn("Or the USE AWS SECRET WHOCH IS THE PREFERED METHOD:")
                logger.warn("REDSHIFT_USERNAME='username'")
                logger.warn("REDSHIFT_PASSWORD='password")
                logger.warn("REDSHIFT_HOST='host'" )
                logger.warn("REDSHIFT_PORT='port")
                logger.warn("REDSHIFT_DBNAME='dbname'")
                logger.warn("REDSHIFT_REGION='region'")
                None
            }
        }
    }

  }

  //We will try to get the credentials form file if not we will the vault
  private val credentials: Option[RedshiftCredentials] = {
    // This is evaluated once during construction, before the read below, which depends on it.
    var cred: Option[RedshiftCredentials] = None
    if(conf.listOfLocalSources.isEmpty) {
      logger.warn("Not local credentials file provided.")
      logger.warn("Will get the credentiasl from enviroment variables or from aws secret")
      cred = extractCredentials(None)
    } else if (conf.listOfLocalSources.nonEmpty){
      logger.warn("Trying to get the credentials from local source")

      // `map` calls `extractCredentials` for every listed path, even after an earlier one has
      // succeeded. A file that exists but lacks one of the keys throws, and that exception escapes
      // the constructor.
      val possibleCred: List[Option[RedshiftCredentials]] = conf.listOfLocalSources.get.map {
        pos =>
          extractCredentials(Some(s"$pos"))
      }
      if (possibleCred.map(_.isDefined).filter(_ == true).nonEmpty ) {
        logger.warn(s"Reading the redshift credentials from local file provided")
        // When several files parse, the first one in list order wins.
        cred = possibleCred.filter(_.isDefined).head
      } else {
        logger.warn(s"Couldn't read credentials from any of the local files provided in : ${conf.listOfLocalSources.mkString(",")}")
        logger.warn("Trying env")
        // This runs only when no listed file existed.
        cred = extractCredentials(None)
      }
    }
    cred
  }

  logger.info(s"$query")
  logger.info(s"$table")

  (credentials,conf.configSession.tmpStorageWhenLocal) match {
    // Without credentials no read is attempted, and `data` keeps its initial None.
    case (None,_) =>
      logger.error("COULDN'T GET CREDENTIALS FOR REDSHIFT. NO DATA HAS BEEN RETRIEVED")
    // With no temp storage value, reads go through the source reader. It unloads through
    // `conf.tempRedshift` and forwards Spark's S3 credentials.
    case (Some(cred), None) =>
      //Run either the given query or read the given table.
      (query,table)  match {
        case (Some(q), None) =>
          logger.info(s"Running : ${q}")
          data =
            Some {
              // Callers add either `query` or `dbtable` to the shared reader and then call `load`,
              // which runs the read immediately.
              createdTunnedConexion(cred)
                  .option("query", q)
                .option("forward_spark_s3_credentials", true)
                .option("tempdir", s"${conf.tempRedshift}")
                .option("extracopyoptions", s"${cred.region.replaceAll("\"","")}").load()
            }
        case (None, Some(t)) =>
          logger.info(s"Running : ${t}")
          data =
            Some {
              createdTunnedConexion(cred)
                .option("dbtable", t)
                .option("forward_spark_s3_credentials", true)
                .option("tempdir", s"${conf.tempRedshift}")
                .option("extracopyoptions", s"${cred.region.replaceAll("\"","")}").load()
            }
        case (None, None)  =>
          logger.error("Not query or table has being given to run.")
          data = None
        // Both `query` and `table` were given. Nothing is read and nothing is logged.
        case _ =>
          data = None
      }
    // With a temp storage value set, plain Spark JDBC is used instead, and credentials go in
    // connection properties rather than in the URL.
    case (Some(cred), Some(tmpStorage)) =>
      (query, table) match {
        case (Some(q), None) =>
          logger.info(s"Running : ${q}")
          val connexion =s"jdbc:${conf.connexionType}://${cred.host.get.replaceAll("\"", "")}:${cred.port.get.replaceAll("\"", "")}/${cred.dbname.get.replaceAll("\"", "")}"
          val connectionProperties = new Properties()
          connectionProperties.put("user", s"${cred.username.replaceAll("\"","")}")
          connectionProperties.put("password", s"${cred.password.replaceAll("\"","")}")
          connectionProperties.put("driver", conf.driverName)
          connectionProperties.put("tempdir", tmpStorage)

          data =
            Some {
              // `read.jdbc` expects a table expression, so the query is wrapped as a derived
              // table. For example, select 1 becomes ( select 1 ) as tmp.
              conf.session.sqlContext.read.jdbc(connexion, s"( $q ) as tmp", connectionProperties)
            }
        case (None, Some(t)) =>
          logger.info(s"Running : ${t}")
          val connexion =s"jdbc:${conf.connexionType}://${cred.host.get.replaceAll("\"", "")}:${cred.port.get.replaceAll("\"", "")}/${cred.dbname.get.replaceAll("\"", "")}"
          val connectionProperties = new Properties()
          connectionProperties.put("user", s"${cred.username.replaceAll("\"","")}")
          connectionProperties.put("password", s"${cred.password.replaceAll("\"","")}")
          connectionProperties.put("driver", conf.driverName)
          connectionProperties.put("tempdir", tmpStorage)

          data =
            Some {
              // Here the table name is passed unchanged as the JDBC table expression.
              conf.session.sqlContext.read.jdbc(connexion, t, connectionProperties)
            }
        case (None, None) =>
          logger.error("Not query or table has being given to run.")
          data = None
        case _ =>
          data = None
      }
  }

  /**
   * Returns an unloaded reader with only the format, driver and URL set. Each caller must add its
   * own query or table option before calling `load`.
   */
  private def createdTunnedConexion (cred: RedshiftCredentials): DataFrameReader  = {

    val connexion =
      // User and password are appended to the URL query string, with quotes stripped. For example,
      // user u and password p give ...?user=u&password=p.
      s"jdbc:${conf.connexionType}://${cred.host.get.replaceAll("\"", "")}:${cred.port.get.replaceAll("\"", "")}/${cred.dbname.get.replaceAll("\"", "")}?user=${cred.username.replaceAll("\"", "")}&password=${
        cred.password.replaceAll("\"", "")
      }"

    conf.session.sqlContext
      .read
      .format(conf.format)
      .option("jdbcdriver", conf.driverName)
      .option("url", connexion)

  }

}

/**
 * Builds a GetRedshiftData from a config plus an optional query or table. The returned instance
 * has already attempted the read by the time it is handed back.
 */
object GetRedshiftData {
  def apply(
             conf: redshiftConfig
             , sparkSessionConf: sessionConfig
             , query:Option[String] = None
             , table: Option[String] = None) =
    // Only `conf`, `query` and `table` are passed to the constructor.
    new GetRedshiftData (conf, query, table )

}
