/*
 * Builds a Spark ML array column "features" from chosen numeric columns, and can optionally
 * standardize it per slot. transformSchema checks the declared types. transform walks
 * VarsToFeature in order and appends each Double or Array[Double] column to "features", filling
 * nulls with zeros first. Along the way it records names, slot counts and missing-value counts in
 * two mutable Stats objects. When CenteredFeature is true, centeredFeatures either computes
 * per-slot mean and deviation in "train" and saves them under s3a at CenteredFeatureLoc, or loads
 * them in "prediction", so a train run must write that location before prediction can read it.
 */
package com.valnelin.spark.ml.etl

import com.valnelin.spark.ml.etl.params.{ParamsFeatures}
import com.valnelin.spark.model.utils.{DeleteRDD, OneStat, Stats}
import com.typesafe.config.Config
import org.apache.log4j.{Level, Logger}
import org.apache.spark.sql._
import org.apache.spark.ml._
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.util._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DataType, _}

import scala.collection.Map
import scala.collection.mutable.WrappedArray

class AddFeature(override val uid: String)
  extends Transformer with ParamsFeatures {

  /**
   * The default uid starts with "Feature Creator"; defaultCopy needs the uid constructor above.
   */
  def this() = this(Identifiable.randomUID("Feature Creator"))

  /**
   * Transient and lazy, so the logger is not serialized with the transformer and is recreated on
   * first use wherever the object lands.
   */
  @transient lazy val logg = Logger.getLogger(this.getClass.getName)
  // Statistics of the encoding.
   private var statsInfo = new Stats[String]()
   // Nothing in this class clears either Stats, so repeated transform calls keep adding entries to
   // them.
   private var statsTest  = new Stats[Double]()
  /**
    *exposing the statistics
    */
   val getStatsInfo: Stats[String] = statsInfo
   // These vals point at the same objects created above, so callers see every entry transform adds
   // later.
   val getStatsTest: Stats[Double] = statsTest


  logg.setLevel(Level.WARN)

  // Centering is off unless a caller turns it on; this call also emits the setter's warning at
  // construction.
  setCenteredFeature(false)

  val addDoubleToArray = udf[WrappedArray[Double], WrappedArray[Double], Double]( (a, d) => a :+ d)

  /**
   * defaultCopy builds a new instance and copies only param values, so the copy starts with empty
   * stats.
   */
  def copy(extra: ParamMap): AddFeature = defaultCopy(extra)

  override def transformSchema(schema: StructType): StructType = {

    $(VarsToFeature).foreach { varsTofeatures =>

      val idField = schema.fields( schema.fieldIndex( varsTofeatures ) )
      // Only DoubleType and ArrayType(DoubleType), whose elements may be null, pass this check; a
      // column missing from the schema makes fieldIndex throw before the check runs.
      if  ( idField.dataType == DoubleType | idField.dataType == ArrayType(DoubleType) ) { } else { throw new Exception(s"Input ${idField.name} type ${idField.dataType} did not match input type IntegerType") }

    }
    // transform keeps an existing features column and appends to it
    if (schema.fieldNames.contains("features")) schema
    else schema.add(StructField("features", ArrayType(DoubleType, false), false))
  }

  /**
   * Each setter logs the new value at WARN together with the param's doc text, then sets it and
   * returns this for chaining.
   */
  def setVarsToFeature(value: List[String]): this.type = {
    this.logg.warn(s"Setting the properties ${VarsToFeature.doc} mapping param to " + value)
    set(VarsToFeature, value)
  }

  def setSaveAsFeatures(value: Boolean): this.type = {
    this.logg.warn(s"Setting the properties ${SaveAsFeatures.doc} mapping param to " + value)
    set(SaveAsFeatures, value)
  }

  def setConfigFile(value: Config): this.type = {
    this.logg.warn(s"Setting the properties ${ConfigFile.doc} mapping param to " + value)
    set(ConfigFile, value)
  }

  def setCenteredFeature(value: Boolean): this.type  = {
    this.logg.warn(s"Setting the properties ${CenteredFeature.doc} mapping param to " + value)
    set(CenteredFeature, value)
  }

  def setPhase(value:String):this.type={
    this.logg.warn(s"Setting the properties ${Phase.doc} mapping param to " + value)
    set(Phase, value)
  }

  def setCenteredFeatureLoc(value:String):this.type={
    this.logg.warn(s"Setting the properties ${CenteredFeatureLoc.doc} mapping param to " + value)
    set(CenteredFeatureLoc, value)
  }

  private def withInCentered(aggregator:scala.collection.mutable.ArrayBuffer[(Double, Double)], elem:Array[Double]) = {
    // Adds one row into the running sums: slot k gains x and x². zip stops at the shorter side, so
    // a shorter row would shorten the buffer.
    aggregator.zip(elem).map { case ((a, b), c) => (a + c, b + c * c) }
  }

  private def betweenCentered(aggregator:scala.collection.mutable.ArrayBuffer[(Double, Double)], elem:scala.collection.mutable.ArrayBuffer[(Double, Double)]) = {
    // Merges two partial results slot by slot, which aggregate needs to combine the partitions.
    aggregator.zip(elem).map { case ((a1, b1), (a2, b2)) => (a1 + a2, b1 + b2) }
  }

  def centeredElems(mean:Array[Double],std:Array[Double])=
    // Standardizes each slot as (x − mean)/std. For example, x = 5 with mean 3 and std 2 gives 1;
    // zip drops slots beyond the shortest of the three arrays.
    udf[WrappedArray[Double], WrappedArray[Double]](a=>
      a.zip(mean).zip(std).map{case ((x,m),s)=>(x-m)/s}
    )

  /**
    * Centers the features column.
    * In the "train" phase the per-feature sums and sums of squares are aggregated over all rows
    * and divided by the total number of rows to get the mean and the deviation used for scaling, which are saved at CenteredFeatureLoc.
    * In the "prediction" phase those values are read from the object file at CenteredFeatureLoc.
    * Any other phase returns the dataset unchanged.
    */

  private def centeredFeatures(dataset:Dataset[_]):DataFrame={
    if ($(Phase)=="prediction"){
        val  centeredParams= dataset.sqlContext.sparkContext
        .objectFile[Map[String,Array[Double]]](s"s3a://${$(CenteredFeatureLoc)}").collect()(0)
        dataset.withColumn("features_centered", centeredElems(centeredParams.get("mean").get,centeredParams.get("std").get)(col("features"))).drop("features").withColumnRenamed("features_centered","features")
    }else if($(Phase)=="train"){
      import dataset.sqlContext.implicits._
      val normalizationConstantsaux = dataset.select("features").as[Array[Double]].rdd
      // The vector length comes from the first row, so this phase needs at least one row.
      val featureSize=normalizationConstantsaux.take(1)(0).size
      val normalizationConstants=normalizationConstantsaux
        .aggregate(scala.collection.mutable.ArrayBuffer.fill(featureSize)((0.0, 1e-8)))(withInCentered, betweenCentered).toArray
      // Divides by the full row count, including rows that zip may have cut short.
      val n = dataset.count()
      val mean=normalizationConstants.map(x=>x._1/n)
      // The square root of E[x²] − mean², the standard deviation. Example: values 1 and 5 give sums
      // 6 and 26, n = 2, mean 3, and sqrt(26/2 − 3²) = 2.
      val std=normalizationConstants.map(x=>x._2/n).zip(mean).map{case(a,b)=>math.sqrt(a-b*b)}
      val centeredParams=Map("mean"->mean,"std"->std)
      // Saved where the prediction phase reads them
      DeleteRDD.delete($(CenteredFeatureLoc), "default")
      // One partition, so the saved file holds a single record that prediction reads back as
      // element 0.
      dataset.sparkSession.sparkContext.parallelize(Seq(centeredParams), 1).saveAsObjectFile(s"s3a://${$(CenteredFeatureLoc)}")
      // Swaps in the centered array under the name "features"; the column moves to the end of the
      // schema.
      dataset.withColumn("features_centered", centeredElems(mean,std)(col("features"))).drop("features").withColumnRenamed("features_centered","features")
    }else{
      // Any phase other than "train" or "prediction" leaves the data uncentered.
      dataset.toDF()
    }
  }

  def addArrayDoubleToArrayDouble(n:Int)= udf[List[Double], WrappedArray[Double], WrappedArray[Double]]( (a,b) =>
    if (b.isEmpty){
      // An empty array b is padded with n zeros, so every row keeps the same slot layout; when n
      // is 0, nothing is appended.
      a.toList ++  Array.fill(n) (0.0).toList
    }else{
      a.toList ++ b.toList
    }
  )

  /**
   * A zero-argument UDF that produces n zeros, used to replace null arrays.
   */
  def fillNull(n:Int)=udf[Array[Double]]( () =>  Array.fill(n) (0.0))

  // Appends every variable of VarsToFeature to the features column, creating the column when it is missing.
  def transform(dataset: Dataset[_]): DataFrame = {
    var output = dataset.columns.indexOf("features") match {
      case value if value >= 0 => dataset.toDF()
      // Starts from an empty array literal so the first variable has something to append to.
      case value if value < 0 => dataset.withColumn("features", lit(Array[Double]()))
    }

    $(VarsToFeature).zipWithIndex.foreach {
      case (varName, i) =>

        (logg.warn(s"Adding the variable $varName as feature . This is the $i variable to be added"))
        statsInfo.elementsOfStats.find(_.name == "features") match {
          // Prepends each name, so the stored list is in reverse order: variables a then b give
          // List(b, a).
          case Some(x) => x.value = x.value.::(varName)
          case None => statsInfo.elementsOfStats.+=(new OneStat("features", List(varName)))
        }

        val dataType: DataType =  dataset.schema.fields(dataset.schema.fieldIndex(varName)).dataType

        dataType match {

          case DoubleType =>

            logg.warn(s"$varName is of type  Double")
            // Records that this Double variable fills one slot, under "features_length" in
            // statsTest.
            if (statsTest.elementsOfStats.length > 0) statsTest.elementsOfStats.foreach(x => if (x.name == "features_length") x.value = x.value.::(1.0) else statsTest.elementsOfStats+=(new OneStat("features_length",List(1.0))))  else  statsTest.elementsOfStats+=(new OneStat("features_length",List(1.0)))

            val allcount=output.count()
            val noFatureCount=output.filter(col(varName).isNull).count()
            // Stored as "rows:nulls", counted before filling; for example, 100 rows with 3 nulls
            // gives "100:3". Each count runs a Spark job.
            statsInfo.elementsOfStats+=(new OneStat(s"features:$varName:miss", List(s"$allcount:$noFatureCount")))
            // Nulls become 0.0, so every row gains exactly one slot.
            output=output.na.fill(0.0,Seq(varName))
            output=output.withColumn("tmp_feature", addDoubleToArray(col("features"), col(varName))).drop("features").withColumnRenamed("tmp_feature", "features")
            // Prints the whole frame without truncation after each variable, which triggers
            // another job.
            output.show(false)

          // Accepts arrays whether or not their elements may be null.
          case  ArrayType(DoubleType,false)|ArrayType(DoubleType,true) =>

             logg.warn(s"$varName is of type  Array[Double]")
             import dataset.sqlContext.implicits._  // provides the Array[Double] encoder
             // The length is taken from the first non-null row and reused for every null row. If
             // the column holds only nulls, the length is 0 and nothing is appended.
             val size=output.select(col(varName)).filter(col(varName).isNotNull).as[Array[Double]].rdd.take(1).headOption.map(_.length).getOrElse(0)

              if (statsTest.elementsOfStats.length > 0) statsTest.elementsOfStats.foreach(x => if (x.name == "features_length") x.value = x.value.::(size) else statsTest.elementsOfStats+=(new OneStat("features_length",List(size))))  else  statsTest.elementsOfStats+=(new OneStat("features_length",List(size)))

              val allcount=output.count()
              val noFatureCount=output.filter(col(varName).isNull).count()
              statsInfo.elementsOfStats+=(new OneStat(s"features:$varName:miss", List(s"$allcount:$noFatureCount")))
              // Null arrays become size zeros, for example [0.0, 0.0, 0.0] when size is 3;
              // non-null arrays of other lengths are kept as they are.
              output=output.withColumn(varName,when(col(varName).isNull, fillNull(size)() ).otherwise(col(varName)))
              output = output.withColumn("tmp_feature", addArrayDoubleToArrayDouble(size)(col("features"), col(varName))).drop("features").withColumnRenamed("tmp_feature", "features")
              output.show(false)

         // Unsupported types are only logged and skipped here, because transform does not call
         // transformSchema.
         case _ => logg.warn(s"$varName is of Not of Any types required , is not goin to be added. $dataType is not  Accepted are : DoubleType and ArrayType(DoubleType,false) or Array(Double) ")
        }
     }
    // Stores the flag as the string "true" or "false".
    statsInfo.elementsOfStats.+=(new OneStat("centered", List(s"${$(CenteredFeature)}")))
     $(CenteredFeature) match {
       case false => output
       // Centering runs after every variable has been appended, so it covers the whole features
       // vector.
       case true => centeredFeatures(output)
     }

  }

}
