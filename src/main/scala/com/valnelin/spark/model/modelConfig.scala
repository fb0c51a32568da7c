/*
 * Settings Model reads: CLI profile, S3 bucket, candidate local config paths.
 */
package com.valnelin.spark.model

trait modelConfig{
  var profile:String
  var configBucket:String
  var listOfLocalSources: List[String] = Nil
}
