/*
 * Holds mutable session settings for classes that mix it in: optional AWS credentials, local
 * config sources, and stage and profile defaults.
 */
package com.valnelin.spark.session

trait sessionConfig {
  var awsKey: Option[String] = None
  var awsSecretKey: Option[String] = None
  var awsSecretToken: Option[String] = None
  var forceRegisterClasses: String = "false"
  var listOfLocalSources: Option[List[String]] = Some(List("~/.aws/config"))
  var cred: Option[Map[String, String]] = None
  var stage: String = "prod"
  var profile: String = "data"
  /**
   * These two members have no default, so every concrete class must define them.
   */
  var executorMemory: String
  var kryoClasses: Array[Class[_]]
  var tmpStorageWhenLocal: Option[String] = None
  var existingSession: Boolean = true
}
