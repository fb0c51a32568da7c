package com.valnelin.spark.model

trait publishConfig{
  /**
   * Defaults can be overridden by an implementer since these are vars.
   */
  var profile:String = "data-tmp"
  var s3orLocal:String = "S3"  // or it can be local

  var newModelLocation:String           //folder of the model e.g. s3://bucket/new_model/
  var actualModelLocation:String        //folder of the actual model e.g. s3://bucket/model/
  var archivedModelSuffix:String        //folder of the archived  e.g. archived_at_20201022
  var archivedFolder:String
  /**
   * Unlike the abstract locations above, this may stay unset.
   */
  var comparedValue:Option[Boolean] = None
}
