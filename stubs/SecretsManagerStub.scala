// Stand-in for AWS Secrets Manager. Not the AWS service: an HTTPS server on 127.0.0.1 that answers
// the SDK's GetSecretValue call from the secrets it is given, and ResourceNotFoundException for any
// other name. start() points the AWS SDK at it through the SDK's own system properties (a regions
// file override, and no certificate check for its self-signed key).
package stubs

import java.io.FileInputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore

import com.sun.net.httpserver.{HttpExchange, HttpsConfigurator, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext}
import play.api.libs.json.{JsObject, Json}

import scala.sys.process._

object SecretsManagerStub {

  /**
   * Unlike Secrets Manager, this stub never checks the request signature or credentials, and it
   * serves only GetSecretValue, answering any other operation with UnknownOperationException.
   */
  def start(secrets: Map[String, String], region: String = "us-east-1"): HttpsServer = {
    val dir = Files.createTempDirectory("secrets-stub")
    val keystore = dir.resolve("key.p12").toString
    val password = "stub-key"
    Seq(s"${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "stub",
      "-dname", "CN=127.0.0.1", "-validity", "1", "-storetype", "PKCS12", "-keystore", keystore,
      "-storepass", password, "-keypass", password).!!
    val keys = KeyStore.getInstance("PKCS12")
    keys.load(new FileInputStream(keystore), password.toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keys, password.toCharArray)
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keyManagers.getKeyManagers, null, null)

    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(ssl))
    server.createContext("/", (exchange: HttpExchange) => {
      val name = (Json.parse(exchange.getRequestBody) \ "SecretId").asOpt[String].getOrElse("")
      val (status, answer) = (exchange.getRequestHeaders.getFirst("X-Amz-Target"), secrets.get(name)) match {
        // The account in the ARN and the VersionId are fixed values here, whereas the service
        // returns the real account and a generated version id.
        case ("secretsmanager.GetSecretValue", Some(secret)) =>
          (200, Json.obj("ARN" -> s"arn:aws:secretsmanager:$region:000000000000:secret:$name", "Name" -> name,
            "SecretString" -> secret, "VersionId" -> "1"))
        case ("secretsmanager.GetSecretValue", None) =>
          (400, error("ResourceNotFoundException", "Secrets Manager can't find the specified secret."))
        case (other, _) => (400, error("UnknownOperationException", s"$other is not served"))
      }
      val bytes = Json.stringify(answer).getBytes("UTF-8")
      exchange.getResponseHeaders.set("Content-Type", "application/x-amz-json-1.1")
      exchange.sendResponseHeaders(status, bytes.length)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()

    val regions = dir.resolve("regions.xml")
    Files.write(regions, (
      s"""<XmlRegionMetadata><Regions><Region><Name>$region</Name>
         |<Endpoint><ServiceName>secretsmanager</ServiceName><Http>false</Http><Https>true</Https>
         |<Hostname>127.0.0.1:${server.getAddress.getPort}</Hostname></Endpoint>
         |</Region></Regions></XmlRegionMetadata>""".stripMargin).getBytes("UTF-8"))
    System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString)
    System.setProperty("com.amazonaws.sdk.disableCertChecking", "true")
    server
  }

  private def error(kind: String, message: String): JsObject = Json.obj("__type" -> kind, "Message" -> message)
}
