/*
 * Reads a secret from AWS Secrets Manager and pulls single fields out of its JSON text. Building
 * an instance runs `checkGoodCredentials` at once: it makes a client from the session keys in
 * `cred` and, when `secretName` is set, asks for the secret once to test them. The lazy `client`
 * reuses that client or falls back to the builder's default credentials. The lazy `secret` fetches
 * the value once through `client`, and `getSecret` parses it.
 */
package com.valnelin.spark.model.utils

import java.nio.charset.StandardCharsets
import java.util.Base64

import com.amazonaws.services.secretsmanager.AWSSecretsManagerClientBuilder
import com.amazonaws.auth.AWSStaticCredentialsProvider
import com.amazonaws.auth.BasicSessionCredentials
import org.apache.log4j.Logger
import com.amazonaws.services.secretsmanager.model._
import com.amazonaws.services.secretsmanager.AWSSecretsManager
import scala.util.{Success, Try, Failure}
import play.api.libs.json._

/** AwsSecrets
 * 
 * Reads a secret from AWS Secrets Manager. If `cred` holds working session credentials
 * they are used for the client, otherwise the default credentials chain is used.
 * 
 */
final class AwsSecrets (secretName: Option[String], cred: Option[Map[String, String]], region: String) {
    /**
     * Lazy and transient, so the logger is never serialized and is rebuilt on first use after
     * deserialization.
     */
    @transient lazy val logger: Logger = Logger.getLogger(this.getClass.getName)

    /**
     * A strict val, so the credential check and its network call happen while the constructor
     * runs, not on first use.
     */
    val checkGoodCredentials: Option[AWSSecretsManager] = {
        var awAccess: Option[AWSSecretsManager] = None
        cred match {
            case Some(credObject) =>
                // A missing key in the map throws inside the Try, so this ends in the Failure
                // branch below and no client is kept.
                val credentials: Try[BasicSessionCredentials] = Try(new BasicSessionCredentials(
                    credObject("AWS_ACCESS_KEY_ID"),
                    credObject("AWS_SECRET_ACCESS_KEY"),
                    credObject("AWS_SESSION_TOKEN"))
                )
                credentials match {
                    case Success(crSuc) =>
                        // Building a client contacts nobody, so the secret is asked for once: the
                        // credentials are good when the service answers, even when it answers that the secret is unknown.
                        Try {
                            val checked = AWSSecretsManagerClientBuilder.standard().withRegion(region).withCredentials(new AWSStaticCredentialsProvider(crSuc)).build
                            // Only ResourceNotFoundException is swallowed; `.get` rethrows any
                            // other error, which fails the outer Try and marks the credentials
                            // wrong.
                            secretName.foreach(sec => Try(checked.getSecretValue(new GetSecretValueRequest().withSecretId(sec)))
                              .recover { case e: ResourceNotFoundException => null }.get)
                            checked
                        } match {
                            case Success(checked) =>
                                logger.warn("Credentials OK")
                                awAccess = Some(checked)
                            case Failure(e) =>
                                logger.warn("Credentials WRONG")
                                logger.info(s"not right credentials : ${e.getMessage}")
                        }
                    case Failure(e) => logger.info(s"Couldn't build a Credentials provider with  : ${e.getMessage}")
                }
            case None => logger.info(s"No local credential file is being provided")
        }
        awAccess
    }

    /**
     * Built only when first used, so with no working credentials the default client is made only
     * if `secret` is read.
     */
    lazy val client: AWSSecretsManager = checkGoodCredentials match {
        case Some(cre) => cre
        case None => AWSSecretsManagerClientBuilder.standard.withRegion(region).build     
    }

    lazy val secret: Option[String] = secretName match {
        case Some(sec) => 
            lazy val getSecretValueRequest = new GetSecretValueRequest().withSecretId(sec)
            Try(client.getSecretValue(getSecretValueRequest)) match {
                case Failure(e) => e match {
                    case e: InternalServiceErrorException => 
                        logger.error(s"${e.getMessage}")
                        None
                    case e: InvalidParameterException => 
                        logger.error(s"${e.getMessage}")
                        None
                    case e: InvalidRequestException => 
                        logger.error(s"${e.getMessage}")
                        None
                    case e: ResourceNotFoundException => 
                        logger.error(s"${e.getMessage}")
                        None
                }
                // The binary case base64-decodes the returned bytes, then reads them as UTF-8
                // text.
                case Success(s) =>
                    // Depending on whether the secret is a string or binary, one of these fields will be populated.

                    if(s.getSecretString()  != null){Some(s.getSecretString())} else {Some(StandardCharsets.UTF_8.decode(Base64.getDecoder().decode(s.getSecretBinary)).toString)}
            }
        case None => 
            None
    }

    /**
     * The implicit default is the fetched `secret`, but a caller may pass any JSON string.
     * `toString` returns JSON text, so `{"user":"bob"}` with key `user` gives `"bob"` with its
     * quotes.
     */
    def getSecret(secretToRetrieve:String)(implicit se:Option[String] = secret) = se match {
        case None => None
        case Some(s) =>
            val json: JsValue = Json.parse(s)
            Some(json(secretToRetrieve).toString)
    }

}

/**
 * Companion factory, so an instance can be built without `new`.
 */
final object AwsSecrets {
    def apply(secretName: Option[String], cred: Option[Map[String, String]], region: String): AwsSecrets = new AwsSecrets(secretName, cred, region)
}
